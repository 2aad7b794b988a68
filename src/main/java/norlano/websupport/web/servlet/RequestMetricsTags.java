package norlano.websupport.web.servlet;

import io.micrometer.core.instrument.Tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.util.UrlPathHelper;

/**
 * Tags da métrica "http.servlet.requests": method, uri, exception e status.
 */
public class RequestMetricsTags {

	private static final UrlPathHelper URL_PATH_HELPER = new UrlPathHelper();

	public static Tag method(HttpServletRequest request) {
		return Tag.of("method", request.getMethod());
	}

	/**
	 * Usa o padrão mapeado pelo Spring MVC (ex.: "/rest/cliente/{id}") quando existe. Sem padrão,
	 * redirecionamentos viram "REDIRECTION", 404 vira "NOT_FOUND" e o resto usa o caminho dentro
	 * da aplicação (ex.: "/app/pagina.xhtml"), ou "root" quando vazio.
	 */
	public static Tag uri(HttpServletRequest request, RequestMetricsServletResponse response) {
		Object pattern = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
		if (pattern != null) {
			return Tag.of("uri", pattern.toString());
		}
		int status = response.getStatus();
		if (status >= 300 && status < 400) {
			return Tag.of("uri", "REDIRECTION");
		}
		if (status == HttpServletResponse.SC_NOT_FOUND) {
			return Tag.of("uri", "NOT_FOUND");
		}
		String path = URL_PATH_HELPER.getPathWithinApplication(request);
		if (path.isEmpty() || "/".equals(path)) {
			return Tag.of("uri", "root");
		}
		return Tag.of("uri", path);
	}

	/**
	 * Nome simples da classe da exceção, ou "None" quando não houve exceção.
	 */
	public static Tag exception(Throwable exception) {
		if (exception == null) {
			return Tag.of("exception", "None");
		}
		String nome = exception.getClass().getSimpleName();
		return Tag.of("exception", nome.isEmpty() ? exception.getClass().getName() : nome);
	}

	public static Tag status(RequestMetricsServletResponse response) {
		return Tag.of("status", Integer.toString(response.getStatus()));
	}

}
