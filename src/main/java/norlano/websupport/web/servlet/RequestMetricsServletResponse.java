package norlano.websupport.web.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Resposta vista pelo RequestMetricsFilter. Guarda o status dado à resposta, 200 enquanto nenhum
 * for dado, pois o getStatus da resposta embrulhada (ex.: HttpResponseWrapper) pode não refletir
 * o status final.
 */
public class RequestMetricsServletResponse extends HttpServletResponseWrapper {

	private int status = SC_OK;

	public RequestMetricsServletResponse(HttpServletResponse response) {
		super(response);
	}

	@Override
	public void setStatus(int sc) {
		status = sc;
		super.setStatus(sc);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setStatus(int sc, String sm) {
		status = sc;
		super.setStatus(sc, sm);
	}

	@Override
	public void sendError(int sc) throws IOException {
		status = sc;
		super.sendError(sc);
	}

	@Override
	public void sendError(int sc, String msg) throws IOException {
		status = sc;
		super.sendError(sc, msg);
	}

	@Override
	public void sendRedirect(String location) throws IOException {
		status = SC_FOUND;
		super.sendRedirect(location);
	}

	@Override
	public int getStatus() {
		return status;
	}
}
