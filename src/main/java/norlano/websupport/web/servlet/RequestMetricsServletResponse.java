package norlano.websupport.web.servlet;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Resposta vista pelo RequestMetricsFilter. O status final, inclusive o 500 forçado pelo filtro,
 * é lido pelo getStatus herdado (Servlet 3.0).
 */
public class RequestMetricsServletResponse extends HttpServletResponseWrapper {

	public RequestMetricsServletResponse(HttpServletResponse response) {
		super(response);
	}

}
