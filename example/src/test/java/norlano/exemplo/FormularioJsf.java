package norlano.exemplo;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * O formulário JSF de uma página do exemplo, numa sessão própria: abre a página e a submete com o
 * ViewState dela, como o navegador.
 */
public class FormularioJsf {

	private final HttpClient cliente = ExemploServidor.novoCliente();
	private URI acao;
	private String viewState;

	public FormularioJsf(String caminho) throws Exception {
		abrir(caminho);
	}

	/** GET da página; o formulário passa a ser o dela. */
	public String abrir(String caminho) throws Exception {
		HttpResponse<String> r = ExemploServidor.get(cliente, caminho);
		acao = r.uri().resolve(achar(r.body(), "<form[^>]*action=\"([^\"]*)\""));
		viewState = achar(r.body(), "javax.faces.ViewState\" value=\"([^\"]*)\"");
		return r.body();
	}

	/** POST do formulário com os pares nome, valor. */
	public HttpResponse<byte[]> enviar(String... pares) throws Exception {
		StringBuilder corpo = new StringBuilder("form1=form1&javax.faces.ViewState=" + URLEncoder.encode(viewState, StandardCharsets.UTF_8));
		for (int i = 0; i < pares.length; i += 2) {
			corpo.append('&').append(URLEncoder.encode(pares[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(pares[i + 1], StandardCharsets.UTF_8));
		}
		return enviar("application/x-www-form-urlencoded", corpo.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** POST multipart do formulário, com um arquivo no campo campoArquivo. */
	public HttpResponse<byte[]> enviarComArquivo(String campoArquivo, String nomeArquivo, byte[] arquivo, String... pares) throws Exception {
		String limite = "----limite" + System.nanoTime();
		ByteArrayOutputStream corpo = new ByteArrayOutputStream();
		String[] todos = new String[pares.length + 4];
		System.arraycopy(new String[] {"form1", "form1", "javax.faces.ViewState", viewState}, 0, todos, 0, 4);
		System.arraycopy(pares, 0, todos, 4, pares.length);
		for (int i = 0; i < todos.length; i += 2) {
			corpo.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"" + todos[i] + "\"\r\n\r\n" + todos[i + 1] + "\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
		}
		corpo.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"" + campoArquivo + "\"; filename=\"" + nomeArquivo
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		corpo.write(arquivo);
		corpo.write(("\r\n--" + limite + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		return enviar("multipart/form-data; boundary=" + limite, corpo.toByteArray());
	}

	private HttpResponse<byte[]> enviar(String tipo, byte[] corpo) throws Exception {
		return cliente.send(HttpRequest.newBuilder(acao).header("Content-Type", tipo).POST(HttpRequest.BodyPublishers.ofByteArray(corpo)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
	}

	private static String achar(String html, String regex) {
		Matcher m = Pattern.compile(regex).matcher(html);
		if (!m.find()) {
			throw new IllegalStateException(regex + " não está na página:\n" + html);
		}
		return m.group(1);
	}
}
