/*
 * Product service. All of its behaviour comes from BaseEntityService, which getTipoEntidade binds
 * to Produto.
 */
package norlano.exemplo;

import org.springframework.stereotype.Service;

import norlano.websupport.service.BaseEntityService;

/**
 * Cadastro de produtos.
 */
@SuppressWarnings("serial")
@Service
public class ProdutoService extends BaseEntityService<Produto> {

	@Override
	public Class<Produto> getTipoEntidade() {
		return Produto.class;
	}
}
