package norlano.websupport.web.controller;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

import norlano.websupport.exception.BusinessException;

import org.springframework.validation.FieldError;
import org.springframework.web.bind.ServletRequestDataBinder;

/**
 * Configure it with the chained calls, then bind() copies request parameters onto the target. Type
 * and required-field errors end the binding with a BusinessException naming the fields.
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
		if (wrdb.getBindingResult().hasErrors()) {
			StringBuilder campos = new StringBuilder();
			for (FieldError erro : wrdb.getBindingResult().getFieldErrors()) {
				campos.append(campos.length() > 0 ? ", " : "").append(erro.getField());
			}
			throw new BusinessException("Parâmetros inválidos ou não informados: " + campos);
		}
	}
}
