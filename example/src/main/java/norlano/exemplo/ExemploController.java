/*
 * Small REST endpoints whose return values the base controller serializes as XML or JSON. Lookups
 * read their arguments from params, and erro throws a BusinessException on purpose so the error
 * response can be seen.
 */
package norlano.exemplo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import norlano.websupport.exception.BusinessException;
import norlano.websupport.metrics.MeterRegistryHolder;
import norlano.websupport.security.SecurityContext;
import norlano.websupport.web.controller.BaseController;

/**
 * Controlador REST do exemplo: /app/rest/exemplo/&lt;método&gt;.xml ou .json
 */
public class ExemploController extends BaseController {

	@Inject
	private ProdutoService produtoService;

	@Inject
	private ProdutoConsultaService produtoConsultaService;

	public Map<String, Object> mapa() {
		// LinkedHashMap keeps "sistema" ahead of "produtos" in the serialized output.
		Map<String, Object> mapa = new LinkedHashMap<>();
		mapa.put("sistema", "exemplo");
		mapa.put("produtos", produtoConsultaService.contar());
		return mapa;
	}

	public List<Produto> produtos() {
		return produtoService.pesquisar("nome", true);
	}

	public Produto produto() {
		return produtoService.obterPorId(params.asInt("id"));
	}

	public String erro() {
		throw new BusinessException("Produto não encontrado");
	}

	public String metricas() {
		// Returns the meter registry's text scrape as a single string.
		return MeterRegistryHolder.get().scrape();
	}

	/** O usuário com que roda a requisição REST. */
	public String usuario() {
		// Reads the user name of the current request from SecurityContext.
		return SecurityContext.getUsername();
	}
}
