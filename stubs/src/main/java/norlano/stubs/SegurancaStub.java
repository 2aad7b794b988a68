/*
 * Serves an SSO login flow backed by H2 tables that iniciar must create before the servlet is
 * registered. GET /login shows a form that carries cv and spring-security-redirect as hidden
 * fields. The POST checks that the login is active, stores a vinculo row under that cv with a
 * random base-32 cookieSSO, sets the JSEGURANCAID cookie and redirects. Later GETs read that row
 * by cv. consumir.xml stamps dataConsumo only when the vinculo is unconsumed and newer than
 * VALIDADE_VINCULO, and answers an empty retorno only if exactly one row changed. Every XML answer
 * is wrapped in one retorno element.
 */
package norlano.stubs;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Stand-in (stubs/): substituto do serviço de segurança e do login SSO, que não existem aqui.
 * Responde em XML às três consultas que a biblioteca faz em app.restSeguranca
 * (usuario/consultar.xml, vinculo/consultar.xml e vinculo/consumir.xml) e serve as páginas de
 * login (app.urlAutenticacaoSSO) e de logout (app.urlLogoutSSO) do SSO. Os usuários e permissões
 * vêm do banco SEGURANCA em H2 (seguranca.sql, o mesmo dos modos ds e jndi), onde também ficam os
 * vínculos criados no login. Registrado por {@link Stubs} em /stub/seguranca/* do exemplo.
 */
@SuppressWarnings("serial")
public class SegurancaStub extends HttpServlet {

	public static final String URL = "jdbc:h2:mem:seguranca;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";

	/** Um vínculo vale por 2 horas, como confere o SSOClienteFilter. */
	private static final long VALIDADE_VINCULO = 2 * 60 * 60 * 1000L;

	private final JdbcTemplate jdbc;
	private final SecureRandom random = new SecureRandom();

	SegurancaStub(JdbcTemplate jdbc) {
		this.jdbc = jdbc;
	}

	/** Cria o banco SEGURANCA com os dados de seguranca.sql e registra o servlet. */
	public static void iniciar(ServletContext sc) {
		DriverManagerDataSource ds = new DriverManagerDataSource(URL, "sa", "");
		ds.setDriverClassName("org.h2.Driver");
		ResourceDatabasePopulator script = new ResourceDatabasePopulator(new ClassPathResource("seguranca.sql"));
		script.setSqlScriptEncoding("UTF-8");
		script.execute(ds);
		sc.addServlet("segurancaStub", new SegurancaStub(new JdbcTemplate(ds))).addMapping("/stub/seguranca/*");
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		switch (String.valueOf(req.getPathInfo())) {
		case "/usuario/consultar.xml":
			xml(resp, consultarUsuario(req.getParameter("usuario"), req.getParameter("sistema")));
			break;
		case "/vinculo/consultar.xml":
			xml(resp, consultarVinculo(req.getParameter("cv")));
			break;
		case "/vinculo/consumir.xml":
			xml(resp, consumirVinculo(req.getParameter("cv")));
			break;
		case "/login":
			paginaLogin(req, resp, "");
			break;
		case "/logout":
			resp.addCookie(cookie(""));
			html(resp, "Logout", "<p>Sessão do SSO encerrada.</p>");
			break;
		default:
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	/** Login: registra o vínculo (cv) do usuário digitado, grava o cookie do SSO e volta ao sistema. */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String cv = req.getParameter("cv");
		String redirect = req.getParameter("spring-security-redirect");
		String usuario = req.getParameter("usuario");
		if (!"/login".equals(req.getPathInfo()) || vazio(cv) || vazio(redirect)) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		if (vazio(usuario) || jdbc.queryForObject("select count(*) from dbo.usuario where login = ? and ativo = 1", Integer.class, usuario) == 0) {
			paginaLogin(req, resp, "<p>Usuário não encontrado.</p>");
			return;
		}
		String cookieSSO = new BigInteger(130, random).toString(32);
		jdbc.update("insert into dbo.vinculo (cv, usuario, cookieSSO, dataCriacao) values (?, ?, ?, ?)",
				cv, usuario, cookieSSO, new Timestamp(System.currentTimeMillis()));
		resp.addCookie(cookie(cookieSSO));
		resp.sendRedirect(redirect);
	}

	private String consultarUsuario(String login, String sistema) {
		if (vazio(login) || vazio(sistema)) {
			return elemento("descricaoErro", "Informe o usuário e o sistema.");
		}
		List<Map<String, Object>> usuarios = jdbc.queryForList("select matricula, cpf, nome, login from dbo.usuario where login = ? and ativo = 1", login);
		if (usuarios.isEmpty()) {
			return elemento("usuarioCadastrado", "false");
		}
		Map<String, Object> u = usuarios.get(0);
		StringBuilder xml = new StringBuilder(elemento("usuarioCadastrado", "true"));
		for (String campo : new String[] { "cpf", "nome", "login", "matricula" }) {
			xml.append(elemento(campo, u.get(campo)));
		}
		xml.append("<permissoes>");
		for (String permissao : jdbc.queryForList("select distinct perm.nome from dbo.perfilUsuario pu"
				+ " join dbo.perfilPermissao pp on pp.perfil_id = pu.perfil_id join dbo.permissao perm on perm.id = pp.permissao_id"
				+ " where pu.usuario_matricula = ? and perm.sistema_id = ?", String.class, u.get("matricula"), sistema)) {
			xml.append(elemento("permissao", permissao));
		}
		return xml.append("</permissoes>").toString();
	}

	private String consultarVinculo(String cv) {
		List<Map<String, Object>> vinculos = jdbc.queryForList("select usuario, cookieSSO, dataCriacao, dataConsumo from dbo.vinculo where cv = ?", cv);
		if (vinculos.isEmpty()) {
			return elemento("descricaoErro", "Vínculo não encontrado.");
		}
		Map<String, Object> v = vinculos.get(0);
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		return elemento("usuario", v.get("usuario")) + elemento("cookieSSO", v.get("cookieSSO"))
				+ elemento("dataCriacao", sdf.format(v.get("dataCriacao")))
				+ elemento("dataConsumo", v.get("dataConsumo") == null ? "" : sdf.format(v.get("dataConsumo")));
	}

	private String consumirVinculo(String cv) {
		long agora = System.currentTimeMillis();
		int consumidos = jdbc.update("update dbo.vinculo set dataConsumo = ? where cv = ? and dataConsumo is null and dataCriacao > ?",
				new Timestamp(agora), cv, new Timestamp(agora - VALIDADE_VINCULO));
		return consumidos == 1 ? "" : elemento("descricaoErro", "Vínculo não encontrado, já consumido ou expirado.");
	}

	private void paginaLogin(HttpServletRequest req, HttpServletResponse resp, String mensagem) throws IOException {
		html(resp, "Login", mensagem + "<form method=\"post\" action=\"login\">"
				+ "<input type=\"hidden\" name=\"cv\" value=\"" + texto(req.getParameter("cv")) + "\"/>"
				+ "<input type=\"hidden\" name=\"spring-security-redirect\" value=\"" + texto(req.getParameter("spring-security-redirect")) + "\"/>"
				+ "<p>Usuário: <input name=\"usuario\" autofocus=\"autofocus\"/> <button type=\"submit\">Entrar</button></p></form>");
	}

	private static Cookie cookie(String valor) {
		Cookie ck = new Cookie("JSEGURANCAID", valor);
		ck.setPath("/");
		if (valor.isEmpty()) {
			ck.setMaxAge(0);
		}
		return ck;
	}

	private static void xml(HttpServletResponse resp, String conteudo) throws IOException {
		resp.setContentType("application/xml;charset=UTF-8");
		resp.getWriter().append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><retorno>").append(conteudo).append("</retorno>");
	}

	private static void html(HttpServletResponse resp, String titulo, String corpo) throws IOException {
		resp.setContentType("text/html;charset=UTF-8");
		resp.getWriter().append("<!DOCTYPE html><html><head><title>").append(titulo).append(" - SSO (substituto)</title></head><body><h1>")
				.append(titulo).append(" - SSO (substituto)</h1>").append(corpo).append("</body></html>");
	}

	private static String elemento(String nome, Object valor) {
		return "<" + nome + ">" + StringEscapeUtils.escapeXml(String.valueOf(valor)) + "</" + nome + ">";
	}

	private static String texto(String valor) {
		return valor == null ? "" : StringEscapeUtils.escapeHtml(valor);
	}

	private static boolean vazio(String valor) {
		return valor == null || valor.isEmpty();
	}
}
