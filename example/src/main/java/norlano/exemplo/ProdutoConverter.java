package norlano.exemplo;

import norlano.websupport.web.converter.Converter;
import norlano.websupport.web.converter.GenericIntegerConverter;

/**
 * Converte Produto pelo id (Integer), carregando-o pela sessão do Hibernate: #{produtoConverter}.
 */
@SuppressWarnings("serial")
@Converter
public class ProdutoConverter extends GenericIntegerConverter {

	public ProdutoConverter() {
		super(Produto.class);
	}
}
