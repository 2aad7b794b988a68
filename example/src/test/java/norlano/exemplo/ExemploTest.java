/*
 * Smoke tests for the example web app on embedded Jetty. They cover the configuration it starts
 * with, 404 and 500 pages in HTML, XML, JSON and JSF, the REST controllers in both formats, the
 * metrics endpoint, and the header and session timeout set by the filters. The one-argument get
 * builds a new cookie client on every call, so each of those requests starts its own session.
 * filtrosIECompatibilidadeESessao reuses a single client to keep its session.
 */
package norlano.exemplo;

import static norlano.exemplo.ExemploServidor.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

import norlano.websupport.Configuracao;
import norlano.websupport.SpringContext;
import norlano.websupport.web.servlet.SessionListener;

/**
 * A aplicação de exemplo sobe com a configuração da biblioteca, responde às páginas de erro, ao
 * controlador REST e passa pelos filtros do web.xml.
 */
public class ExemploTest {

	@BeforeClass
	public static void iniciar() throws Exception {
		ExemploServidor.iniciar();
	}

	@Test
	public void sobeComAConfiguracaoEAbreAHome() throws Exception {
		assertEquals("desenvolvimento", SpringContext.get(Configuracao.class).get("app.ambiente"));
		HttpResponse<String> r = get("/app/home");
		assertEquals(200, r.statusCode());
		assertTrue(r.body().contains("websupport - exemplo"));
		// The home page shows the user _admin without any forcarUsuario parameter.
		assertTrue(r.body(), r.body().contains("Usuário: _admin"));
	}

	@Test
	public void paginasDeErro404() throws Exception {
		// A path outside /app gets an HTML 404 page. Under rest, the extension picks the error
		// format: an element in .xml, a property in .json.
		HttpResponse<String> html = get("/naoexiste");
		assertEquals(404, html.statusCode());
		assertTrue(html.body().contains("<!DOCTYPE html>"));

		HttpResponse<String> xml = get("/app/rest/exemplo/naoexiste.xml");
		assertEquals(404, xml.statusCode());
		assertTrue(xml.body(), xml.body().contains("<descricaoErro>A operação solicitada não existe em nossos servidores.</descricaoErro>"));

		HttpResponse<String> json = get("/app/rest/exemplo/naoexiste.json");
		assertEquals(404, json.statusCode());
		assertTrue(json.body(), json.body().contains("\"descricaoErro\":\"A operação solicitada não existe em nossos servidores.\""));

		// view JSF inexistente
		for (String url : new String[] { "/app/view/naoexiste.xhtml", "/app/naoexiste" }) {
			// A missing view and a missing path under /app both end as 404 with the JSF "not
			// found" page.
			HttpResponse<String> jsf = get(url);
			assertEquals(url, 404, jsf.statusCode());
			assertTrue(jsf.body(), jsf.body().contains("Página não encontrada"));
		}
	}

	@Test
	public void paginaDeErro500ComRastreamento() throws Exception {
		HttpResponse<String> r = get("/app/view/falha.xhtml");
		assertEquals(500, r.statusCode());
		// The tracking code in the response header must also appear in the error page body.
		String rastreamento = r.headers().firstValue("X-Codigo-Rastreamento").get();
		assertTrue(r.body(), r.body().contains(rastreamento));
	}

	@Test
	public void controladorRestRespondeEmXmlEJson() throws Exception {
		HttpResponse<String> xml = get("/app/rest/exemplo/produtos.xml");
		assertEquals(200, xml.statusCode());
		assertTrue(xml.body(), xml.body().contains("<nome>Caderno</nome>"));

		HttpResponse<String> json = get("/app/rest/exemplo/produto.json?id=3");
		assertTrue(json.body(), json.body().contains("\"nome\":\"Mochila\""));
	}

	@Test
	public void businessExceptionVoltaEmDescricaoErro() throws Exception {
		HttpResponse<String> r = get("/app/rest/exemplo/erro.json");
		assertTrue(r.body(), r.body().contains("\"descricaoErro\":\"Produto não encontrado\""));
	}

	@Test
	public void controladorAnotadoLigaOsParametrosOuDevolveABusinessException() throws Exception {
		// nome=A with preco=20 is expected to return Caderno and Caneta but not Mochila.
		HttpResponse<String> r = get("/app/rest/anotado/produtos.json?nome=A&preco=20");
		assertTrue(r.body(), r.body().contains("\"nome\":\"Caderno\"") && r.body().contains("\"nome\":\"Caneta\""));
		assertTrue(r.body(), !r.body().contains("Mochila"));

		r = get("/app/rest/anotado/produtos.json");
		assertTrue(r.body(), r.body().contains("\"descricaoErro\":\"Informe o nome do produto\""));
		r = get("/app/rest/anotado/produtos.json?nome=A&preco=vinte");
		// A non-numeric preco fails parameter binding, and the error names the parameter.
		assertTrue(r.body(), r.body().contains("\"descricaoErro\":\"Parâmetros inválidos ou não informados: preco\""));
	}

	@Test
	public void metricasDasRequisicoes() throws Exception {
		get("/app/rest/exemplo/mapa.xml");
		HttpResponse<String> r = get("/app/rest/exemplo/metricas.xml");
		assertTrue(r.body(), r.body().contains("http_servlet_requests_seconds_count{exception=\"None\",method=\"GET\",status=\"200\",uri=\"/exemplo/*\",}"));
	}

	@Test
	public void filtrosIECompatibilidadeESessao() throws Exception {
		// One client keeps its cookie, so chromeFrame=false stays in its session and drops
		// chrome=1 from its later responses.
		HttpClient cliente = ExemploServidor.novoCliente();
		assertEquals("IE=edge,chrome=1", get(cliente, "/app/home").headers().firstValue("X-UA-Compatible").get());
		// a escolha fica na sessão
		get(cliente, "/app/home?chromeFrame=false");
		assertEquals("IE=edge", get(cliente, "/app/home").headers().firstValue("X-UA-Compatible").get());

		boolean sessaoCom1800s = false;
		// getSessions holds sessions opened by every test in the JVM, and at least one must have
		// an 1800-second timeout.
		for (HttpSession s : SessionListener.getSessions()) {
			sessaoCom1800s |= s.getMaxInactiveInterval() == 1800;
		}
		assertTrue(sessaoCom1800s);
	}
}
