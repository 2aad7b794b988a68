/*
 * Annotated endpoint that filters the products in memory. It fills a Produto used as a filter from
 * the request and requires a name. It keeps the products whose name contains that text, ignoring
 * case, and whose price does not exceed the given maximum.
 */
package norlano.exemplo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

import norlano.websupport.exception.BusinessException;
import norlano.websupport.web.controller.BaseAnnotationController;

/**
 * Controlador anotado do exemplo (declarado no rest-servlet.xml, fora do component-scan): /app/rest/anotado/produtos.json?nome=&lt;parte do nome&gt;&amp;preco=&lt;preço máximo&gt;
 */
@SuppressWarnings("serial")
@RequestMapping("/anotado")
public class ExemploAnotadoController extends BaseAnnotationController {

	@Inject
	private ProdutoService produtoService;

	@ResponseBody
	@RequestMapping("/produtos")
	public Map<String, Object> produtos() {
		Produto filtro = new Produto();
		// Fills filtro from the request, so nome and preco from the query string reach the filter
		// here.
		binder(filtro).bind();
		if (filtro.getNome() == null) {
			throw new BusinessException("Informe o nome do produto");
		}
		List<Produto> produtos = new ArrayList<>();
		for (Produto p : produtoService.pesquisar("nome", true)) {
			// Example: with nome "cad" and preco 10, "Cadeira" at 9.90 is kept and at 10.01 is
			// dropped. Without preco, every name match is kept.
			if (p.getNome().toLowerCase().contains(filtro.getNome().toLowerCase())
					&& (filtro.getPreco() == null || p.getPreco().compareTo(filtro.getPreco()) <= 0)) {
				produtos.add(p);
			}
		}
		// map comes from the base class, and the filtered list goes under "produtos".
		map.put("produtos", produtos);
		return map;
	}
}
