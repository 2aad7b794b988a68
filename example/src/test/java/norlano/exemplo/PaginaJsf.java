package norlano.exemplo;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Uma página JSF aberta por um cliente HTTP (uma sessão): envia os formulários dela com o
 * javax.faces.ViewState da última resposta, como o navegador.
 */
public class PaginaJsf {

	private static final Pattern VIEW_STATE = Pattern.compile("id=\"javax.faces.ViewState\"(?: value=\"|><!\\[CDATA\\[)([^\"\\]]+)");

	private final HttpClient cliente;
	/** endereço da página, sem a query string: para onde os formulários são enviados */
	private final URI endereco;
	private String viewState;
	/** corpo da última resposta */
	public String html;

	public PaginaJsf(HttpClient cliente, String caminho) throws Exception {
		this.cliente = cliente;
		HttpResponse<String> r = ExemploServidor.get(cliente, caminho);
		this.endereco = URI.create(r.uri().toString().replaceAll("\\?.*", ""));
		guardar(r);
	}

	public HttpClient cliente() {
		return cliente;
	}

	/** Envia o formulário: pares nome, valor dos campos, além do ViewState. */
	public HttpResponse<String> enviar(String... campos) throws Exception {
		return post(false, campos);
	}

	/** Requisição ajax do PrimeFaces disparada pelo componente fonte (id completo). */
	public HttpResponse<String> ajax(String fonte, String executar, String atualizar, String... campos) throws Exception {
		String[] todos = new String[campos.length + 10];
		System.arraycopy(new String[] { "javax.faces.partial.ajax", "true", "javax.faces.source", fonte, "javax.faces.partial.execute", executar,
				"javax.faces.partial.render", atualizar, fonte, fonte }, 0, todos, 0, 10);
		System.arraycopy(campos, 0, todos, 10, campos.length);
		return post(true, todos);
	}

	private HttpResponse<String> post(boolean ajax, String... campos) throws Exception {
		StringBuilder corpo = new StringBuilder("javax.faces.ViewState=" + URLEncoder.encode(viewState, StandardCharsets.UTF_8));
		for (int i = 0; i < campos.length; i += 2) {
			corpo.append('&').append(URLEncoder.encode(campos[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(campos[i + 1], StandardCharsets.UTF_8));
		}
		HttpRequest.Builder req = HttpRequest.newBuilder(endereco)
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(corpo.toString()));
		if (ajax) {
			req.header("Faces-Request", "partial/ajax");
		}
		return guardar(cliente.send(req.build(), HttpResponse.BodyHandlers.ofString()));
	}

	private HttpResponse<String> guardar(HttpResponse<String> r) {
		html = r.body();
		Matcher m = VIEW_STATE.matcher(html);
		if (m.find()) {
			viewState = m.group(1);
		}
		return r;
	}
}
