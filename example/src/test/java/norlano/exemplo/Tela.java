package norlano.exemplo;

import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Uma página JSF aberta numa sessão HTTP própria; os cliques são as requisições ajax que o
 * PrimeFaces faria, e a resposta traz a página inteira (render @all).
 */
class Tela {

	private static final Pattern VIEW_STATE = Pattern.compile("javax.faces.ViewState\"[^>]*value=\"([^\"]*)\"|id=\"javax.faces.ViewState\"><!\\[CDATA\\[([^\\]]*)");

	private final HttpClient cliente = ExemploServidor.novoCliente();
	private final String caminho;
	private String viewState;
	String html;

	Tela(String caminho) throws Exception {
		this.caminho = caminho;
		HttpResponse<String> r = ExemploServidor.get(cliente, caminho);
		assertEquals(r.body(), 200, r.statusCode());
		guardar(r.body());
	}

	private void guardar(String corpo) {
		html = corpo;
		Matcher m = VIEW_STATE.matcher(corpo);
		if (m.find()) {
			viewState = m.group(1) != null ? m.group(1) : m.group(2);
		}
	}

	/**
	 * Clica no componente origem do formulário que o contém, processando "@this" ou "@form", com os
	 * campos dados em pares nome, valor (nomes começados por ":" ficam no formulário).
	 */
	String clicar(String origem, String processar, String... campos) throws Exception {
		Matcher f = Pattern.compile("^(.*?form[^:]*)").matcher(origem);
		f.find();
		String form = f.group(1);
		StringBuilder corpo = new StringBuilder("javax.faces.partial.ajax=true&javax.faces.partial.render=%40all");
		String[] fixos = { "javax.faces.source", origem, "javax.faces.partial.execute", "@this".equals(processar) ? origem : form,
				origem, origem, form, form, "javax.faces.ViewState", viewState };
		for (String[] pares : new String[][] { fixos, campos }) {
			for (int i = 0; i < pares.length; i += 2) {
				String nome = pares[i].startsWith(":") ? form + pares[i] : pares[i];
				corpo.append('&').append(URLEncoder.encode(nome, StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(pares[i + 1], StandardCharsets.UTF_8));
			}
		}
		HttpResponse<String> r = cliente.send(HttpRequest.newBuilder(URI.create(ExemploServidor.base() + caminho.replaceAll("\\?.*", "")))
				.header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8").header("Faces-Request", "partial/ajax")
				.POST(HttpRequest.BodyPublishers.ofString(corpo.toString())).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(r.body(), 200, r.statusCode());
		guardar(r.body());
		return html;
	}
}
