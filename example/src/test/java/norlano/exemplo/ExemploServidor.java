package norlano.exemplo;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;

import norlano.websupport.Configuracao;
import norlano.websupport.SpringContext;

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
		// JNDI do WEB-INF/jetty-env.xml, como no mvn jetty:run
		Configuration.ClassList.setServerDefault(server).addAfter(FragmentConfiguration.class.getName(),
				EnvConfiguration.class.getName(), PlusConfiguration.class.getName());
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/exemplo");
		webapp.setParentLoaderPriority(true);
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		server.start();
		base = "http://127.0.0.1:" + server.getURI().getPort() + "/exemplo";
		// os endereços dos substitutos (stubs/) no app.properties passam a apontar para este servidor
		Configuracao config = SpringContext.get(Configuracao.class);
		Map<String, String> enderecos = new HashMap<>();
		for (Map.Entry<String, String> e : config.getProperties().entrySet()) {
			enderecos.put(e.getKey(), e.getValue().replace("http://127.0.0.1:8080/exemplo", base));
		}
		config.loadPropertiesFromMap(enderecos);
	}

	/** http://127.0.0.1:&lt;porta&gt;/exemplo */
	public static String getBase() {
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
