package norlano.exemplo;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Sobe a aplicação de exemplo (src/main/webapp, com web.xml) num Jetty embutido, uma vez por JVM
 * de testes, e faz requisições HTTP a ela.
 */
public class ExemploServidor {

	private static Server server;
	private static String base;

	public static synchronized void iniciar() throws Exception {
		if (server != null) {
			return;
		}
		System.setProperty("smtp.port", String.valueOf(portaLivre()));
		server = new Server(portaLivre());
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/exemplo");
		webapp.setParentLoaderPriority(true);
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		server.start();
		base = "http://127.0.0.1:" + server.getURI().getPort() + "/exemplo";
	}

	public static String base() {
		return base;
	}

	public static int portaLivre() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Um cliente com cookies próprios: cada cliente é uma sessão. */
	public static HttpClient novoCliente() {
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	public static HttpResponse<String> get(HttpClient cliente, String caminho) throws Exception {
		return cliente.send(HttpRequest.newBuilder(URI.create(base + caminho)).build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> get(String caminho) throws Exception {
		return get(novoCliente(), caminho);
	}
}
