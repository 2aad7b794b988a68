package norlano.websupport.web.controller;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.ServletRequestDataBinder;

/**
 * Configure it with the chained calls, then bind() copies request parameters onto the target. Type
 * and required-field errors go to the binder's BindingResult and are not thrown. bind() returns
 * nothing, so callers never see them.
 */
public class RequestBinder implements Serializable {

	private ServletRequestDataBinder	wrdb;
	private HttpServletRequest			request;

	/**
	 * The request is kept for bind(), so call bind while the request is still live.
	 */
	public RequestBinder(HttpServletRequest from, Object to) {
		this.request = from;
		this.wrdb = new ServletRequestDataBinder(to);
	}

	/**
	 * Propriedades a serem excluídas do binding.
	 * 
	 * @param fields
	 *            A collection of property patterns, as allowed by AbstractPropertyAccessor's setPropertyValue.
	 *            Can be <code>null</code> or empty array to clear the existing setting and allow binding to everything.
	 */
	public RequestBinder exclude(final String... fields) {
		wrdb.setDisallowedFields(fields);
		return this;
	}

	/**
	 * Propriedades obrigatórias.
	 */
	public RequestBinder require(final String... fields) {
		wrdb.setRequiredFields(fields);
		return this;
	}

	/**
	 * Ignorar campos inválidos no binding.
	 */
	public RequestBinder ignoreInvalidFields(final boolean ignore) {
		wrdb.setIgnoreInvalidFields(ignore);
		return this;
	}

	/**
	 * Autocrescimento de caminhos aninhados nulos.
	 */
	public RequestBinder growNestedPaths(final boolean nestedPaths) {
		wrdb.setAutoGrowNestedPaths(nestedPaths);
		return this;
	}

	public void bind() {
		wrdb.bind(request);
	}
}
