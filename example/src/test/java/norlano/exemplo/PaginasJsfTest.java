/*
 * Opens the example's JSF pages over HTTP with PaginaJsf, posts forms and PrimeFaces ajax
 * requests, and checks rendered HTML fragments and redirect Location headers. abrir gives every
 * page its own client and so its own session; tests that follow the back stack reuse one client
 * through cliente(). contem asserts that every given fragment occurs and reports the missing one
 * with the whole page. The menu visibility test instead works in-process, changing app.ambiente
 * and the security context directly and restoring both in a finally block, since they are shared
 * with the running server.
 */
package norlano.exemplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Calendar;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import norlano.websupport.Configuracao;
import norlano.websupport.SpringContext;
import norlano.websupport.web.jsf.component.menu.UIItemMenu;

/**
 * Páginas JSF do exemplo (view/formulario.xhtml, view/produtos.xhtml, view/produto.xhtml e
 * view/login.xhtml): componentes, validadores, conversores, botão voltar e o BaseBean.
 */
public class PaginasJsfTest {

	private static final String FORMULARIO = "/app/view/formulario.xhtml";

	@BeforeClass
	public static void iniciar() throws Exception {
		ExemploServidor.iniciar();
	}

	/**
	 * A new client means a new session, so pages opened here share no back stack or view state
	 * with other tests.
	 */
	private static PaginaJsf abrir(String caminho) throws Exception {
		return new PaginaJsf(ExemploServidor.novoCliente(), caminho);
	}

	/**
	 * Each fragment is checked separately, so the failure message names the exact fragment
	 * missing, followed by the page.
	 */
	private static void contem(String html, String... trechos) {
		for (String t : trechos) {
			assertTrue(t + " em\n" + html, html.contains(t));
		}
	}

	@Test
	public void menuLinhasDeFormularioECamposNumericos() throws Exception {
		String html = abrir(FORMULARIO).html;
		contem(html, "<table id=\"menu\" class=\"menu\">", "<div class=\"submenu\"><table>", "<td class=\"coluna\"><table>",
				"<a href=\"/exemplo/app/view/produtos.xhtml\">", "<table id=\"f:linhaCpf\" class=\"ui-linha-form\"><tr><th>CPF</th>",
				"<th style=\"width: auto; white-space: nowrap\">Valor (R$)</th>", "<th style=\"width: 160px\">Quantidade</th>",
				"jQuery(\".money_f_valor\").maskMoney({defaultZero:false, allowZero:true, allowNegative:false, thousands:'.', decimal:',', precision: 2});",
				"maskMoney({defaultZero:false, allowZero:true, allowNegative:false, thousands:'', decimal:',', precision: 3});",
				"onkeypress=\"soNumero(event);this.title", "javax.faces.resource/jquery/jquery.js", "javax.faces.resource/jquery.maskMoney.min.js");
		// The scripts referenced by the page are fetched through their JSF resource URLs with
		// library ln, showing they are served and not only linked.
		contem(ExemploServidor.get("/app/javax.faces.resource/jquery.maskMoney.min.js?ln=maskmoney").body(), "$.fn.maskMoney");
		contem(ExemploServidor.get("/app/javax.faces.resource/exemplo.js?ln=exemplo").body(), "function soNumero(event)");
	}

	@Test
	public void menuPelasPermissoesEPeloAmbiente() throws Exception {
		// _admin (sem login interativo, SUPERUSER) vê tudo; joao consulta; maria também administra
		String admin = abrir("/app/view/login.xhtml").html;
		String joao = abrir("/app/view/login.xhtml?forcarUsuario=joao").html;
		String maria = abrir("/app/view/login.xhtml?forcarUsuario=maria").html;
		for (String html : new String[] { admin, joao, maria }) {
			contem(html, "/exemplo/app/view/formulario.xhtml", "/exemplo/app/logout");
		}
		// os itens levam às páginas, não ao REST
		contem(admin, "Consultar produtos", "/exemplo/app/view/admin/performance.xhtml");
		// The admin menu must link to pages, with no link under /app/rest/.
		assertFalse(admin.contains("/app/rest/"));
		contem(joao, "<td class=\"separador\">Consulta</td>", "Consultar produtos");
		// joao lacks the admin performance page that maria's menu has.
		assertFalse(joao.contains("performance.xhtml"));
		contem(maria, "/exemplo/app/view/admin/performance.xhtml");

		// sem hasAccess e sem rendered, só aparece em desenvolvimento, homologação e teste
		Configuracao configuracao = SpringContext.get(Configuracao.class);
		// A principal with no authorities, so any hasAccess check fails for it.
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("x", "", Collections.emptyList()));
		try {
			// In producao a plain item is hidden, rendered true shows it, and a hasAccess
			// requirement hides it again for this principal without authorities.
			configuracao.loadPropertiesFromMap(Collections.singletonMap("app.ambiente", "producao"));
			assertFalse(new UIItemMenu().isRendered());
			UIItemMenu visivel = new UIItemMenu();
			visivel.setRendered(true);
			assertTrue(visivel.isRendered());
			UIItemMenu negado = new UIItemMenu();
			negado.setRendered(true);
			negado.setHasAccess("EXEMPLO_CONSULTAR");
			assertFalse(negado.isRendered());
		} finally {
			// Restored even on failure, because the environment and the security context are
			// shared with later tests.
			configuracao.loadPropertiesFromMap(Collections.singletonMap("app.ambiente", "desenvolvimento"));
			SecurityContextHolder.clearContext();
		}
	}

	@Test
	public void validadoresRecusamValoresErradosEMarcamOCampo() throws Exception {
		PaginaJsf p = abrir(FORMULARIO);
		// The "f" pair marks the form as submitted. The CPF and CNPJ here differ from the accepted
		// ones in the next post only in their last digit.
		p.enviar("f", "f", "f:enviar", "Enviar", "f:cpf", "111.444.777-36", "f:cnpj", "11222333000182", "f:email", "a@b", "f:objeto", "null");
		contem(p.html, "<span>CPF inválido</span>", "<span>CNPJ inválido</span>", "<span>E-Mail inválido</span>",
				"name=\"f:cpf\" value=\"111.444.777-36\" class=\" ui-input-invalid\"");
		// campos vazios não têm mensagem
		assertEquals(3, p.html.split("ui-linha-form-error").length - 1);
		assertFalse(p.html.contains("Formulário recebido."));

		p.enviar("f", "f", "f:enviar", "Enviar", "f:cpf", "11144477735", "f:cnpj", "11222333000181", "f:email", "a@b.com", "f:objeto", "null");
		contem(p.html, "<div class=\"msg-info\">Formulário recebido.</div>");
		assertFalse(p.html.contains("inválido") || p.html.contains("ui-input-invalid"));
	}

	@Test
	public void conversoresFormatamNaTelaEConvertemDeVolta() throws Exception {
		PaginaJsf p = abrir(FORMULARIO);
		// The Mochila option carries a 36-character id of hex digits and hyphens, captured to be
		// posted back as f:objeto.
		Matcher mochila = Pattern.compile("<option value=\"([-0-9a-f]{36})\">Mochila").matcher(p.html);
		assertTrue(mochila.find());
		// Raw digits go in and come back formatted, e.g. 11144477735 as 111.444.777-35 and 1234567
		// as 123.456-7, while produto 2 comes back selected as Caderno.
		p.enviar("f", "f", "f:enviar", "Enviar", "f:cpf", "11144477735", "f:cnpj", "11222333000181", "f:cpfCnpj", "11144477735",
				"f:matricula", "1234567", "f:valor", "1.234,56", "f:produto", "2", "f:objeto", mochila.group(1));
		contem(p.html, "value=\"111.444.777-35\"", "value=\"11.222.333/0001-81\"", "name=\"f:cpfCnpj\" value=\"111.444.777-35\"",
				"value=\"123.456-7\"", "value=\"1.234,56\"", "<option value=\"2\" selected=\"selected\">Caderno</option>",
				"selected=\"selected\">Mochila</option>", "Caderno 15.90", "<td>1234.56</td>");
		// o CPF formatado volta aos dígitos pelo cpfCnpjConverter
		p.enviar("f", "f", "f:enviar", "Enviar", "f:cpfCnpj", "111.444.777-35", "f:produto", "-1", "f:objeto", "null");
		contem(p.html, "name=\"f:cpfCnpj\" value=\"111.444.777-35\"", "Formulário recebido.");
		assertFalse(p.html.contains("possuir"));
	}

	@Test
	public void localeActionUrlTemplateElEExcecoes() throws Exception {
		// pt_BR já na primeira vez que a página é mostrada, qualquer que seja o idioma do navegador
		contem(ExemploServidor.novoCliente().send(HttpRequest.newBuilder(URI.create(ExemploServidor.getBase() + FORMULARIO))
				.header("Accept-Language", "en-US").build(), HttpResponse.BodyHandlers.ofString()).body(), "<span id=\"idioma\">pt_BR</span>");
		PaginaJsf p = abrir(FORMULARIO);
		// o modelo vem do classpath (TemplateResolver); EL chega aos beans do Spring e ao messageSource
		contem(p.html, "<form id=\"f\" name=\"f\" method=\"post\" action=\"/exemplo/app/view/formulario.xhtml",
				"<h1>Formulário de exemplo</h1>", "Ambiente (bean do Spring): desenvolvimento.", "???formulario.inexistente???");
		// The login form posts to the page address with "Process" appended.
		contem(abrir("/app/view/login.xhtml").html, "action=\"/exemplo/app/view/login.xhtmlProcess");

		// The falhar button makes the action fail; the page shows the error message and keeps the
		// pt_BR locale.
		p.enviar("f", "f", "f:falhar", "Falhar");
		contem(p.html, "<span id=\"idioma\">pt_BR</span>", "<div class=\"msg-error\">Operação recusada pelo exemplo.</div>");
	}

	@Test
	public void botaoVoltarRetornaALista() throws Exception {
		PaginaJsf lista = abrir("/app/view/produtos.xhtml?filtro=a");
		// Row 1's detalhar button answers with a 302 redirect, not a rendered page.
		HttpResponse<String> r = lista.enviar("f", "f", "f:abas:tabela:1:detalhar", "Detalhar");
		assertEquals(302, r.statusCode());
		// Scheme and host are stripped so only the path and query are compared.
		assertEquals("/exemplo/app/view/produto.xhtml?id=1", r.headers().firstValue("Location").get().replaceAll("^http://[^/]+", ""));

		// The same client keeps the session, where leaving the list recorded the address to go
		// back to.
		PaginaJsf detalhe = new PaginaJsf(lista.cliente(), "/app/view/produto.xhtml?id=1");
		contem(detalhe.html, "<span id=\"nome\">Caneta</span>", "title=\"Produtos\"", ">Voltar para produtos</a>");
		r = detalhe.enviar("f", "f", "f:voltar", "Voltar");
		// Voltar returns to the list with its original query, filtro=a included.
		assertEquals("/exemplo/app/view/produtos.xhtml?filtro=a", r.headers().firstValue("Location").get().replaceAll("^http://[^/]+", ""));
		contem(new PaginaJsf(lista.cliente(), "/app/view/produtos.xhtml?filtro=a").html, "Último produto visto: Caneta");
	}

	@Test
	public void pilhaDoBotaoVoltar() throws Exception {
		PaginaJsf lista = abrir("/app/view/produtos.xhtml");
		lista.enviar("f", "f", "f:abas:tabela:1:detalhar", "Detalhar");
		PaginaJsf p1 = new PaginaJsf(lista.cliente(), "/app/view/produto.xhtml?id=1");
		// proximo moves from product 1 to product 2, stacking product 1 after the list, so p2
		// offers both back links.
		p1.enviar("f", "f", "f:proximo", "x");
		PaginaJsf p2 = new PaginaJsf(lista.cliente(), "/app/view/produto.xhtml?id=2");
		contem(p2.html, ">Voltar para produtos</a>", ">Voltar para Caneta</a>", "Voltar para: /exemplo/app/view/produto.xhtml?id=1");
		// Two links in the back stack: the list and product 1.
		assertEquals(2, p2.html.split("<a id=\"voltar:pilha:").length - 1);
		// goBackIndex(0) volta ao primeiro endereço e esvazia a pilha
		HttpResponse<String> r = p2.enviar("voltar", "voltar", "voltar:pilha:0:ir", "voltar:pilha:0:ir");
		// Index 0 is the list; opened here without filtro, it comes back with an empty filtro=
		// parameter.
		assertTrue(r.headers().firstValue("Location").get().endsWith("/exemplo/app/view/produtos.xhtml?filtro="));
		// After going back to index 0 the stack is empty, so the back form is not rendered.
		assertFalse(new PaginaJsf(lista.cliente(), "/app/view/produtos.xhtml").html.contains("<form id=\"voltar\""));

		// sem pilha: goBack avisa, goBackOrDefaultUrl vai ao endereço padrão
		PaginaJsf sozinha = abrir("/app/view/produto.xhtml?id=3");
		sozinha.enviar("f", "f", "f:voltar", "Voltar");
		contem(sozinha.html, "<div class=\"msg-error\">Não foi possível voltar para a tela anterior.");
		r = sozinha.enviar("f", "f", "f:voltarOuLista", "x");
		assertTrue(r.headers().firstValue("Location").get().endsWith("/exemplo/app/view/produtos.xhtml"));
	}

	@Test
	public void auxiliaresDoBaseBeanEmAjax() throws Exception {
		PaginaJsf p = abrir("/app/view/produtos.xhtml");
		// Nothing is asked to render, yet the response updates msgInfo with the count of three
		// products.
		p.ajax("f:info", "f:info", "");
		contem(p.html, "<update id=\"msgInfo\"><![CDATA[<div id=\"msgInfo\"><div class=\"msg-info\">Existem 3 produtos.</div>");
		p.ajax("f:erro", "f:erro", "");
		contem(p.html, "<update id=\"msgError\"><![CDATA[<div id=\"msgError\"><div class=\"msg-error\">Erro de exemplo.</div>");
		// o preço com a máscara (3,50) é aceito, e a ação roda
		p.ajax("f:validar", "f", "f:abas", "f", "f", "f:abas:nome", "ab", "f:abas:preco", "3,50");
		contem(p.html, "<span>Informe ao menos 3 letras.</span>", "name=\"f:abas:preco\" type=\"text\" value=\"3,50\"", "<eval><![CDATA[document.getElementById('f:abas:nome').focus();]]></eval>");
		p.ajax("f:validar", "f", "f:abas", "f", "f", "f:abas:nome", "abcd", "f:abas:preco", "x");
		// A price that cannot be converted is shown back as typed, and f:limpar then clears it.
		contem(p.html, "name=\"f:abas:preco\" type=\"text\" value=\"x\"");
		p.ajax("f:limpar", "f:limpar", "f");
		assertFalse(p.html.contains("value=\"x\""));

		// PrimeFaces paging parameters: first 2 with 2 rows per page asks for the second page,
		// where Mochila is.
		p.ajax("f:abas:tabela", "f:abas:tabela", "f:abas:tabela", "f:abas:tabela_pagination", "true", "f:abas:tabela_first", "2",
				"f:abas:tabela_rows", "2", "f:abas:tabela_encodeFeature", "true");
		contem(p.html, "<td role=\"gridcell\">Mochila</td>");
		p.ajax("f:reiniciarTabela", "f:reiniciarTabela", "f");
		contem(p.html, "<td role=\"gridcell\">Caderno</td>");
		p.ajax("f:aba", "f:aba", "f");
		contem(p.html, "name=\"f:abas_activeIndex\" value=\"2\"");
		p.ajax("f:bloquear", "f:bloquear", "f");
		contem(p.html, "name=\"f:abas:nome\" type=\"text\" value=\"ab\" disabled=\"disabled\"");
		p.ajax("f:desbloquear", "f:desbloquear", "f");
		assertFalse(p.html.contains("disabled=\"disabled\""));
		p.ajax("f:contar", "f:contar", "");
		// The action sends total=3 as a callback parameter inside the PrimeFaces args extension.
		contem(p.html, "<extension ln=\"primefaces\" type=\"args\">{\"total\":3}</extension>");

		// FacesMessageBean acima; TimeBean, BuildBean e UsuariosLocaisBean no modelo e no login
		contem(abrir("/app/view/login.xhtml").html, "© " + Calendar.getInstance().get(Calendar.YEAR) + " websupport. Publicação ",
				"?forcarUsuario=joao\">joao</a>", "?forcarUsuario=maria\">maria</a>");
	}
}
