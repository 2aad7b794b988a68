package norlano.exemplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Uma página JSF aberta por um cliente HTTP (uma sessão): envia os formulários dela (também em
 * multipart, com arquivo) e as requisições ajax do PrimeFaces com o javax.faces.ViewState da última
 * resposta, como o navegador.
 */
public class PaginaJsf {

	private static final Pattern VIEW_STATE = Pattern.compile("id=\"javax.faces.ViewState\"(?: value=\"|><!\\[CDATA\\[)([^\"\\]]+)");

	private final HttpClient cliente;
	/** endereço da página, sem a query string: para onde os formulários são enviados */
	private final URI endereco;
	private String viewState;
	/** corpo da última resposta */
	public String html;

	/** Abre a página numa sessão nova. */
	public PaginaJsf(String caminho) throws Exception {
		this(ExemploServidor.novoCliente(), caminho);
	}

	public PaginaJsf(HttpClient cliente, String caminho) throws Exception {
		this.cliente = cliente;
		HttpResponse<String> r = ExemploServidor.get(cliente, caminho);
		assertEquals(r.body(), 200, r.statusCode());
		this.endereco = URI.create(r.uri().toString().replaceAll("\\?.*", ""));
		guardar(r);
	}

	public HttpClient cliente() {
		return cliente;
	}

	/** Envia o formulário: pares nome, valor dos campos, além do ViewState. */
	public HttpResponse<String> enviar(String... campos) throws Exception {
		return guardar(cliente.send(post(campos).build(), HttpResponse.BodyHandlers.ofString()));
	}

	/** Envia o formulário e devolve a resposta em bytes (um arquivo baixado), sem mudar a página. */
	public HttpResponse<byte[]> baixar(String... campos) throws Exception {
		return cliente.send(post(campos).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/** Envia o formulário em multipart, com um arquivo no campo campoArquivo. */
	public HttpResponse<String> enviarComArquivo(String campoArquivo, String nomeArquivo, byte[] arquivo, String... campos) throws Exception {
		String limite = "----limite" + System.nanoTime();
		ByteArrayOutputStream corpo = new ByteArrayOutputStream();
		String[] todos = comViewState(campos);
		for (int i = 0; i < todos.length; i += 2) {
			corpo.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"" + todos[i] + "\"\r\n\r\n" + todos[i + 1] + "\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
		}
		corpo.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"" + campoArquivo + "\"; filename=\"" + nomeArquivo
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		corpo.write(arquivo);
		corpo.write(("\r\n--" + limite + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		return guardar(cliente.send(post("multipart/form-data; boundary=" + limite, corpo.toByteArray()).build(),
				HttpResponse.BodyHandlers.ofString()));
	}

	/** Requisição ajax do PrimeFaces disparada pelo componente fonte (id completo). */
	public HttpResponse<String> ajax(String fonte, String executar, String atualizar, String... campos) throws Exception {
		String[] todos = juntar(new String[] { "javax.faces.partial.ajax", "true", "javax.faces.source", fonte, "javax.faces.partial.execute",
				executar, "javax.faces.partial.render", atualizar, fonte, fonte }, campos);
		return guardar(cliente.send(post(todos).header("Faces-Request", "partial/ajax").build(), HttpResponse.BodyHandlers.ofString()));
	}

	/**
	 * Clica no componente fonte (ajax que processa "@this" ou "@form" do formulário dele e atualiza a
	 * página inteira, render @all); nos campos, nomes começados por ":" ficam no formulário. Devolve o html.
	 */
	public String clicar(String fonte, String processar, String... campos) throws Exception {
		String form = fonte.replaceAll("^(.*?form[^:]*).*", "$1");
		String[] todos = juntar(new String[] { form, form }, campos);
		for (int i = 2; i < todos.length; i += 2) {
			if (todos[i].startsWith(":")) {
				todos[i] = form + todos[i];
			}
		}
		HttpResponse<String> r = ajax(fonte, "@this".equals(processar) ? fonte : form, "@all", todos);
		assertEquals(html, 200, r.statusCode());
		return html;
	}

	/** POST urlencoded do ViewState e dos campos. */
	private HttpRequest.Builder post(String... campos) {
		String[] todos = comViewState(campos);
		StringJoiner corpo = new StringJoiner("&");
		for (int i = 0; i < todos.length; i += 2) {
			corpo.add(URLEncoder.encode(todos[i], StandardCharsets.UTF_8) + "=" + URLEncoder.encode(todos[i + 1], StandardCharsets.UTF_8));
		}
		return post("application/x-www-form-urlencoded", corpo.toString().getBytes(StandardCharsets.UTF_8));
	}

	private HttpRequest.Builder post(String tipo, byte[] corpo) {
		return HttpRequest.newBuilder(endereco).header("Content-Type", tipo).POST(HttpRequest.BodyPublishers.ofByteArray(corpo));
	}

	private String[] comViewState(String... campos) {
		assertNotNull("javax.faces.ViewState não está na página:\n" + html, viewState);
		return juntar(new String[] { "javax.faces.ViewState", viewState }, campos);
	}

	private static String[] juntar(String[] antes, String... campos) {
		return Stream.concat(Arrays.stream(antes), Arrays.stream(campos)).toArray(String[]::new);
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
