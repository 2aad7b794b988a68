/*
 * Runs security tests against the example server, whose security service and SSO are stubs served
 * under /stub/seguranca. iniciar points the configuration at those stub URLs once. After each
 * test, restaurar resets the access mode, interactive login and environment and clears the
 * thread's authentication, so settings changed with loadPropertiesFromMap don't leak into the next
 * test. Some tests load users through UsuarioDetailsService or the AuthenticationManager directly.
 * Others drive pages and the REST endpoint with one HttpClient per test so the session cookie
 * carries across requests; helpers post the stub login form, read query parameters and check error
 * pages.
 */
package norlano.exemplo;

import static norlano.exemplo.ExemploServidor.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.authority.AuthorityUtils;

import norlano.stubs.SegurancaStub;
import norlano.websupport.Configuracao;
import norlano.websupport.SpringContext;
import norlano.websupport.entity.TransactionTemplate;
import norlano.websupport.exception.BusinessException;
import norlano.websupport.exception.NoAuthorityException;
import norlano.websupport.security.SecurityContext;
import norlano.websupport.security.UsuarioAuthenticationToken;
import norlano.websupport.security.UsuarioDetails;
import norlano.websupport.security.UsuarioDetailsService;

/**
 * Segurança no exemplo: usuários de cada fonte (app.modoAcessoSeguranca), provedores de
 * autenticação, fluxos do SSOClienteFilter, logout, forcarUsuario e hasAccess na página
 * view/acesso.xhtml. O serviço de segurança e o SSO são os substitutos de stubs/.
 */
public class SegurancaTest {

	/**
	 * The page body shows "Usuário: <login>" and the permissions and menu entries visible to that
	 * user, which is what most HTTP tests assert on.
	 */
	private static final String ACESSO = "/app/view/acesso.xhtml";
	/**
	 * The Configuracao bean of the running server, so every change here reaches live requests.
	 */
	private static Configuracao config;

	@BeforeClass
	public static void iniciar() throws Exception {
		ExemploServidor.iniciar();
		config = SpringContext.get(Configuracao.class);
		// o servidor de testes usa uma porta livre, não a 8080 do app.properties
		String seguranca = ExemploServidor.getBase() + "/stub/seguranca";
		// The test server's base URL is only known once it is running, so these three keys are
		// overridden at startup.
		config.loadPropertiesFromMap(Map.of("app.restSeguranca", seguranca,
				"app.urlAutenticacaoSSO", seguranca + "/login", "app.urlLogoutSSO", seguranca + "/logout"));
	}

	@After
	public void restaurar() {
		// This is the baseline each test assumes: local users, no interactive login (requests run
		// as _admin), and an environment where forcarUsuario is accepted.
		config.loadPropertiesFromMap(Map.of("app.modoAcessoSeguranca", "local", "app.loginInterativo", "false",
				"app.ambiente", "desenvolvimento"));
		// Clears any authentication left on the test thread.
		SecurityContext.limparAutenticacao();
	}

	/** Um UsuarioDetailsService novo escolhe a fonte pela configuração do momento. */
	private static UsuarioDetails carregar(String modo, String usuario) {
		config.loadPropertiesFromMap(Map.of("app.modoAcessoSeguranca", modo));
		return new UsuarioDetailsService().loadUserByUsername(usuario);
	}

	@Test
	public void usuarioEPermissoesEmCadaModo() {
		Thread thread = Thread.currentThread();
		ClassLoader anterior = thread.getContextClassLoader();
		// o java:comp/env do Jetty (modo jndi) é o da aplicação
		thread.setContextClassLoader(SpringContext.getContext().getClassLoader());
		try {
			// Each source must return the same data and permissions for maria, so the local, ws,
			// ds and jndi stub data have to agree.
			for (String modo : new String[] { "local", "ws", "ds", "jndi" }) {
				UsuarioDetails maria = carregar(modo, "maria");
				assertEquals(modo, "Maria Souza", maria.getNome());
				assertEquals(modo, "1001", maria.getMatricula());
				assertEquals(modo, "maria", maria.getLogin());
				assertEquals(modo, Set.of("EXEMPLO_CONSULTAR", "EXEMPLO_ADMINISTRAR"), AuthorityUtils.authorityListToSet(maria.getAuthorities()));
			}
		} finally {
			// Restored in finally so a failure doesn't leave the application's class loader on the
			// test thread.
			thread.setContextClassLoader(anterior);
		}
	}

	@Test
	public void usuarioVazioDesconhecidoSemPermissaoEDuplicado() {
		// Each case picks a mode and login that trips one check, and falha compares the exact
		// exception class, not a subclass. Local mode has its own messages for an empty or unknown
		// user.
		falha(BusinessException.class, "Informe o nome do arquivo de usuário.", () -> carregar("local", ""));
		falha(BusinessException.class, "O usuário ninguem não existe localmente.", () -> carregar("local", "ninguem"));
		falha(BusinessException.class, "O usuário ninguem não está cadastrado no Sistema de Segurança.", () -> carregar("ws", "ninguem"));
		// carlos está inativo
		falha(BusinessException.class, "O usuário carlos não está cadastrado no Sistema de Segurança.", () -> carregar("ds", "carlos"));
		// pedro só tem permissões de outro sistema
		falha(NoAuthorityException.class, "O usuário pedro não possui acesso a esse sistema.", () -> carregar("ws", "pedro"));
		falha(NoAuthorityException.class, "O usuário pedro não possui acesso a esse sistema.", () -> carregar("ds", "pedro"));
		// The ds source finds more than one record for this login.
		falha(BusinessException.class, "O cadastro do usuário duplicado está com duplicidade.", () -> carregar("ds", "duplicado"));
	}

	@Test
	public void provedoresDeAutenticacao() {
		AuthenticationManager am = SpringContext.get(AuthenticationManager.class);
		// Login joao with empty credentials. The SSO cookie set on the token must survive
		// authentication: the returned token keeps it and gains the user's details and
		// authorities.
		UsuarioAuthenticationToken token = new UsuarioAuthenticationToken("joao", "");
		token.setCookieSSO("cookie");
		UsuarioAuthenticationToken joao = (UsuarioAuthenticationToken) am.authenticate(token);
		assertTrue(SecurityContext.isAuthenticated(joao));
		assertEquals("João Lima", joao.getDetails().getNome());
		assertEquals("cookie", joao.getCookieSSO());
		assertEquals(Set.of("EXEMPLO_CONSULTAR"), AuthorityUtils.authorityListToSet(joao.getAuthorities()));

		// An empty login is refused with a BusinessException.
		falha(BusinessException.class, "Usuário não informado", () -> am.authenticate(new UsuarioAuthenticationToken("", "")));
	}

	@Test
	public void hasAccessNaPaginaENoMenu() throws Exception {
		// sem login interativo, a sessão é do _admin (SUPERUSER), que vê tudo
		String admin = get(ACESSO).body();
		assertTrue(admin, admin.contains("Usuário: _admin"));
		// _admin sees the entries restricted to EXEMPLO_ADMINISTRAR and to the EXEMPLO_RELATORIO_
		// prefix.
		assertTrue(admin.contains("(EXEMPLO_ADMINISTRAR)") && admin.contains("admin/performance.xhtml") && admin.contains("(EXEMPLO_RELATORIO_...)"));

		// forcarUsuario switches the session user to joao; restaurar's development environment
		// allows it.
		String joao = get(ACESSO + "?forcarUsuario=joao").body();
		assertTrue(joao, joao.contains("Usuário: joao") && joao.contains("(EXEMPLO_CONSULTAR)") && joao.contains("view/produtos.xhtml"));
		// joao holds only EXEMPLO_CONSULTAR, so none of the admin or report entries may render.
		assertFalse(joao.contains("(EXEMPLO_ADMINISTRAR)") || joao.contains("admin/performance.xhtml") || joao.contains("relatorio=mensal") || joao.contains("(EXEMPLO_RELATORIO_...)"));
		// a coluna que sobra abre e fecha a linha do submenu
		assertTrue(joao, joao.replaceAll("\\s", "").contains("Consultarprodutos</span></a></td></tr></table></td></tr></table></div>"));

		// hasAnyWithPrefix("EXEMPLO_RELATORIO_")
		String ana = get(ACESSO + "?forcarUsuario=ana").body();
		assertTrue(ana, ana.contains("relatorio=mensal") && ana.contains("(EXEMPLO_RELATORIO_...)"));
		// ana reaches the report entries through the prefix alone, without the admin permission.
		assertFalse(ana.contains("(EXEMPLO_ADMINISTRAR)"));
	}

	@Test
	public void autenticarComoAdminEmThreadSeparada() {
		// The task runs on another thread, so its results come back through this array, which the
		// lambda can write to.
		String[] visto = new String[2];
		try {
			// The exception thrown inside the task reaches this caller, as the catch requires. The
			// task sees user _tarefa with admin access.
			TransactionTemplate.executarEmThreadSeparada("tarefa", true, () -> {
				visto[0] = SecurityContext.getUsername();
				visto[1] = String.valueOf(SecurityContext.hasAccess("EXEMPLO_ADMINISTRAR"));
				// The thread is already authenticated as _tarefa, so autenticarComoAdmin refuses
				// and names the current user.
				SecurityContext.autenticarComoAdmin(null);
			});
			fail();
		} catch (IllegalStateException e) {
			assertEquals("A thread já está autenticada como _tarefa", e.getMessage());
		}
		// These are checked after the catch to prove the task ran up to the failing call.
		assertEquals("_tarefa", visto[0]);
		assertEquals("true", visto[1]);
	}

	@Test
	public void fluxosAjaxERest() throws Exception {
		// The Faces-Request header marks a JSF ajax request. Without a session it gets the
		// X-Expired-Session header and a partial-response redirect to home instead of a page.
		HttpResponse<String> ajax = ExemploServidor.novoCliente().send(HttpRequest.newBuilder(URI.create(ExemploServidor.getBase() + ACESSO))
				.header("Faces-Request", "partial/ajax").build(), HttpResponse.BodyHandlers.ofString());
		assertEquals("true", ajax.headers().firstValue("X-Expired-Session").get());
		assertTrue(ajax.body(), ajax.body().contains("<partial-response><redirect url=\"/exemplo/app/home\"></redirect></partial-response>"));

		// o REST roda como o usuário da sessão do navegador, que continua; sem sessão, como _admin
		HttpClient cliente = ExemploServidor.novoCliente();
		assertTrue(get(cliente, ACESSO + "?forcarUsuario=joao").body().contains("Usuário: joao"));
		// Same client, so this REST call shares the browser session started by forcarUsuario.
		assertTrue(get(cliente, "/app/rest/exemplo/usuario.xml").body().contains(">joao<"));
		assertTrue(get(cliente, ACESSO).body().contains("Usuário: joao"));
		// This request has no session cookie from the client above, so it runs as _admin.
		assertTrue(get("/app/rest/exemplo/usuario.xml").body().contains(">_admin<"));
	}

	@Test
	public void loginInterativoPeloSSO() throws Exception {
		// With interactive login, a request without a session is redirected to the SSO login.
		config.loadPropertiesFromMap(Map.of("app.loginInterativo", "true"));
		HttpClient cliente = ExemploServidor.novoCliente();
		HttpResponse<String> r = get(cliente, ACESSO);
		String login = r.headers().firstValue("Location").get();
		assertTrue(login, login.startsWith(config.get("app.urlAutenticacaoSSO")));
		assertTrue(abrir(cliente, login).body().contains("name=\"usuario\""));

		// The login URL carries the link id cv and the return URL. The return URL is the page plus
		// that same cv, so when the browser comes back the application can look up who logged in.
		String cv = parametro(login, "cv");
		String retorno = parametro(login, "spring-security-redirect");
		assertEquals(ExemploServidor.getBase() + ACESSO + "?cv=" + cv, retorno);
		// The stub login records the link for joao and redirects back to the return URL.
		r = entrar(cliente, cv, "joao", retorno);
		assertEquals(retorno, r.headers().firstValue("Location").get());
		// Opening the return URL with cv authenticates the session as joao.
		String pagina = abrir(cliente, retorno).body();
		assertTrue(pagina, pagina.contains("Usuário: joao") && pagina.contains("(EXEMPLO_CONSULTAR)"));
		assertFalse(pagina.contains("(EXEMPLO_ADMINISTRAR)"));
		// Later requests without cv stay authenticated through the session.
		assertTrue(get(cliente, ACESSO).body().contains("Usuário: joao"));
		// o REST roda como o usuário da sessão, e sem sessão é recusado
		assertTrue(get(cliente, "/app/rest/exemplo/usuario.xml").body().contains(">joao<"));
		assertTrue(get(cliente, ACESSO).body().contains("Usuário: joao"));
		// Unlike the non-interactive case in fluxosAjaxERest, a REST call without a session is
		// refused with 403.
		assertEquals(403, get("/app/rest/exemplo/usuario.xml").statusCode());

		// logout: sessão e cookie do SSO apagados, e o navegador vai ao logout do SSO
		r = get(cliente, "/app/logout");
		assertEquals(config.get("app.urlLogoutSSO"), r.headers().firstValue("Location").get());
		// An empty JSEGURANCAID value in Set-Cookie is how the SSO cookie is erased.
		assertTrue(r.headers().allValues("Set-Cookie").toString(), r.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("JSEGURANCAID=;")));
		// Once the session is gone, the page redirects to the SSO login again.
		assertTrue(get(cliente, ACESSO).headers().firstValue("Location").get().startsWith(config.get("app.urlAutenticacaoSSO")));
	}

	@Test
	public void cookieDoSSOTrocadoDerrubaAAutenticacao() throws Exception {
		config.loadPropertiesFromMap(Map.of("app.loginInterativo", "true"));
		HttpClient cliente = ExemploServidor.novoCliente();
		// nanoTime makes the cv unique, so links stored by other tests or runs in the stub
		// database don't collide.
		String cv = "cookie-" + System.nanoTime();
		// The response is ignored; only the cookie and the stored link matter.
		entrar(cliente, cv, "maria", ExemploServidor.getBase());
		assertTrue(get(cliente, ACESSO + "?cv=" + cv).body().contains("Usuário: maria"));

		// A second login on the same client replaces JSEGURANCAID with another user's cookie. The
		// session no longer matches it, so the page answers 302 instead of showing maria.
		entrar(cliente, "outro-" + cv, "joao", ExemploServidor.getBase());
		assertEquals(302, get(cliente, ACESSO).statusCode());
	}

	@Test
	public void vinculoDesconhecidoConsumidoOuExpirado() throws Exception {
		config.loadPropertiesFromMap(Map.of("app.loginInterativo", "true"));
		// An unknown cv makes the page fail with 500 and the lookup message.
		mensagem(get(ACESSO + "?cv=naoexiste"), "Falha na consulta do vínculo: Vínculo não encontrado.");

		String cv = "vinculo-" + System.nanoTime();
		entrar(ExemploServidor.novoCliente(), cv, "joao", ExemploServidor.getBase());
		assertTrue(get(ACESSO + "?cv=" + cv).body().contains("Usuário: joao"));
		// A link can be used once: the second request with the same cv fails.
		mensagem(get(ACESSO + "?cv=" + cv), "Falha no consumo do vínculo: Vínculo não encontrado, já consumido ou expirado.");

		// Inserts a link created 3 × 3600 × 1000 = 10,800,000 ms (three hours) ago straight into
		// the stub database, old enough to be rejected as expired.
		new JdbcTemplate(new DriverManagerDataSource(SegurancaStub.URL, "sa", "")).update(
				"insert into dbo.vinculo (cv, usuario, cookieSSO, dataCriacao) values (?, ?, ?, ?)",
				"expirado-" + cv, "joao", "c", new Timestamp(System.currentTimeMillis() - 3 * 3600 * 1000L));
		mensagem(get(ACESSO + "?cv=expirado-" + cv), "O token de autenticação expirou");
	}

	@Test
	public void logoutSemLoginInterativo() throws Exception {
		HttpClient cliente = ExemploServidor.novoCliente();
		get(cliente, ACESSO + "?forcarUsuario=joao");
		HttpResponse<String> r = get(cliente, "/app/logout");
		// Without interactive login, logout sends the browser to the application's home, not the
		// SSO logout, and still erases the cookie.
		assertEquals(ExemploServidor.getBase() + "/app/home", r.headers().firstValue("Location").get());
		assertTrue(r.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("JSEGURANCAID=;")));
		// After logout the same client falls back to _admin.
		assertTrue(get(cliente, ACESSO).body().contains("Usuário: _admin"));

		// The silent variant answers 200 with no redirect.
		r = get(cliente, "/app/logout?silent");
		assertEquals(200, r.statusCode());
		assertFalse(r.headers().firstValue("Location").isPresent());
	}

	@Test
	public void forcarUsuarioSoNosAmbientesPermitidos() throws Exception {
		HttpClient cliente = ExemploServidor.novoCliente();
		assertTrue(get(cliente, ACESSO + "?forcarUsuario=maria").body().contains("Usuário: maria"));
		// In producao forcarUsuario is refused, even on a client that already used it.
		config.loadPropertiesFromMap(Map.of("app.ambiente", "producao"));
		mensagem(get(cliente, ACESSO + "?forcarUsuario=joao"), "O parâmetro 'forcarUsuario' não é permitido neste ambiente.");
	}

	/** O login no substituto do SSO: registra o vínculo cv do usuário e grava o cookie JSEGURANCAID. */
	private static HttpResponse<String> entrar(HttpClient cliente, String cv, String usuario, String retorno) throws Exception {
		// Only the return URL is URL-encoded, so cv and usuario must not contain '&' or '='; the
		// values used in these tests don't.
		String form = "cv=" + cv + "&usuario=" + usuario + "&spring-security-redirect=" + URLEncoder.encode(retorno, StandardCharsets.UTF_8);
		return cliente.send(HttpRequest.newBuilder(URI.create(ExemploServidor.getBase() + "/stub/seguranca/login"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Takes an absolute URL such as the SSO redirect, whereas get takes a path under the server
	 * base.
	 */
	private static HttpResponse<String> abrir(HttpClient cliente, String url) throws Exception {
		return cliente.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String parametro(String url, String nome) {
		// Scans the text after the first '?'. With no '?', indexOf gives -1, so the whole string
		// is scanned. Matching on "name=" keeps "cv" from matching a longer key. For
		// "...login?cv=a1&x=2", asking for "cv" returns "a1". An absent name returns null.
		for (String p : url.substring(url.indexOf('?') + 1).split("&")) {
			if (p.startsWith(nome + "=")) {
				return URLDecoder.decode(p.substring(nome.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static void mensagem(HttpResponse<String> r, String mensagem) {
		assertEquals(500, r.statusCode());
		// Error pages are HTML-escaped. commons-lang escapeHtml turns accented letters into
		// entities but leaves apostrophes alone, so they are replaced with &#39; to match messages
		// such as the one quoting 'forcarUsuario'.
		assertTrue(r.body(), r.body().contains(StringEscapeUtils.escapeHtml(mensagem).replace("'", "&#39;")));
	}

	/**
	 * Catches any Exception but then requires its exact class and message. The AssertionError from
	 * fail is not an Exception, so a call that doesn't throw still fails the test.
	 */
	private static void falha(Class<? extends Exception> tipo, String mensagem, Runnable r) {
		try {
			r.run();
			fail(mensagem);
		} catch (Exception e) {
			assertEquals(tipo, e.getClass());
			assertEquals(mensagem, e.getMessage());
		}
	}
}
