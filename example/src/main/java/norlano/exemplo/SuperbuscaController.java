/*
 * REST search over clients. It builds a SuperbuscaFiltro from the expressao parameter and returns
 * the total match count together with one page of clients.
 */
package norlano.exemplo;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

import norlano.websupport.service.superbusca.SuperbuscaFiltro;
import norlano.websupport.web.controller.BaseController;

/**
 * Superbusca de clientes: /app/rest/superbusca/pesquisar.xml?expressao=maria+%2B+silva&amp;primeiro=0&amp;tamanho=10
 * (as partes separadas por '+' são todas exigidas).
 */
public class SuperbuscaController extends BaseController {

	@Inject
	private ClienteSuperbuscaService clienteSuperbuscaService;

	public Map<String, Object> pesquisar() {
		SuperbuscaFiltro filtro = new SuperbuscaFiltro();
		filtro.setExpressao(params.asString("expressao"));
		Map<String, Object> resultado = new LinkedHashMap<>();
		// The total counts every match, independent of the page requested.
		resultado.put("total", clienteSuperbuscaService.getTotalItens(filtro));
		// When primeiro or tamanho is absent, the page starts at 0 and holds 10 items.
		resultado.put("clientes", clienteSuperbuscaService.pesquisar(filtro,
				params.existe("primeiro") ? params.asInt("primeiro") : 0, params.existe("tamanho") ? params.asInt("tamanho") : 10));
		return resultado;
	}
}
