package norlano.exemplo;

import static norlano.exemplo.ExemploServidor.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import norlano.exemplo.admin.ContextoConfiguracaoBean;
import norlano.websupport.SpringContext;
import norlano.websupport.web.bean.administracao.BaseContextoConfiguracaoBean.Par;
import norlano.websupport.web.servlet.RequestTimerFilter;

/**
 * Telas de administração (view/admin), abertas por HTTP depois de joao e maria visitarem páginas.
 */
public class AdministracaoTest {

	private static HttpClient admin = ExemploServidor.novoCliente();

	@BeforeClass
	public static void iniciar() throws Exception {
		ExemploServidor.iniciar();
		// o RequestTimerFilter só guarda as requisições feitas 10 s depois da primeira
		get("/app/home");
		Thread.sleep(Math.max(0, RequestTimerFilter.logBegin + 10100 - System.currentTimeMillis()));
		HttpClient joao = ExemploServidor.novoCliente();
		HttpClient maria = ExemploServidor.novoCliente();
		get(joao, "/app/home?forcarUsuario=joao");
		get(maria, "/app/home?forcarUsuario=maria");
		get(joao, "/app/home");
		get("/app/rest/exemplo/produtos.xml");
	}

	private static String pagina(String tela) throws Exception {
		HttpResponse<String> r = get(admin, "/app/view/admin/" + tela);
		assertEquals(r.body(), 200, r.statusCode());
		return r.body();
	}

	@Test
	public void sessoesAtivasComOsUsuarios() throws Exception {
		String html = pagina("sessoes.xhtml");
		assertTrue(html, html.contains("<td>joao</td>"));
		assertTrue(html, html.contains("<td>maria</td>"));
	}

	@Test
	public void performancePorUrlDasPaginasEDoRest() throws Exception {
		String html = pagina("performance.xhtml");
		assertTrue(html, html.contains(">/exemplo/app/home</span>"));
		assertTrue(html, html.contains(">/exemplo/app/rest/exemplo/produtos.xml</span>"));
	}

	@Test
	public void arquivoDeLogBaixadoComACausaRaiz() throws Exception {
		// uma exceção da aplicação, com causa, vai para o log
		get("/app/view/falha.xhtml");
		PaginaJsf logs = new PaginaJsf(admin, "/app/view/admin/logs.xhtml");
		assertTrue(logs.html, logs.html.contains("<td>exemplo.log</td>"));

		HttpResponse<String> r = logs.enviar("form", "form", "form:arquivos:0:baixar", "Baixar");
		assertEquals("attachment; filename=\"exemplo.log\"", r.headers().firstValue("Content-Disposition").get());
		// CleanRootCauseThrowableRenderer: uma linha da exceção externa, depois a causa raiz
		assertTrue(r.body().contains("(...)\nCaused by:\njava.lang.ClassCastException: class java.lang.String cannot be cast"));
	}

	/**
	 * Sem a página: a lista de jars precisa da biblioteca num URLClassLoader (WEB-INF/lib, como no
	 * jetty:run), e aqui ela está no class loader da JVM de testes.
	 */
	@Test
	public void contextoEConfiguracao() throws Exception {
		ContextoConfiguracaoBean bean = new ContextoConfiguracaoBean();
		SpringContext.getContext().getAutowireCapableBeanFactory().autowireBean(bean);
		assertEquals("target/log", mapa(bean.getConfiguracoesApp()).get("app.diretorioLog"));
		assertEquals("norlano.websupport.exception.CleanRootCauseThrowableRenderer",
				mapa(bean.getConfiguracoesLog4j()).get("log4j.throwableRenderer"));
		assertEquals("true", mapa(bean.getConfiguracoesHibernate()).get("hibernate.generate_statistics"));
	}

	private static Map<String, String> mapa(List<Par> pares) {
		Map<String, String> mapa = new HashMap<>();
		for (Par par : pares) {
			mapa.put(par.getChave(), par.getValor());
		}
		return mapa;
	}

	@Test
	public void recursosDoServidorComEstatisticasDoHibernate() throws Exception {
		String html = pagina("recursos.xhtml");
		assertTrue(html, Pattern.compile("id=\"memUsada\">[1-9]\\d*<").matcher(html).find());
		// a sessão do Hibernate desta requisição está aberta
		assertTrue(html, Pattern.compile("id=\"sessoes\">[1-9]\\d*<").matcher(html).find());
	}

	@Test
	public void apiDosServicosComComentarios() throws Exception {
		String html = pagina("servicos.xhtml?filtro=*");
		assertTrue(html, html.contains("<h2>produtoConsultaService</h2>"));
		assertTrue(html, html.contains("long <b>contar</b>()</td>"));
		assertTrue(html, html.contains("Conta os produtos cadastrados."));
	}
}
