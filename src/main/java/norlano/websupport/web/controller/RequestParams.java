/*
 * Request-scoped accessor that reads a named request parameter and converts it to String, Boolean,
 * Integer, Long, Double or Date. Every typed accessor first requires the parameter to be present
 * and throws IllegalStateException otherwise. setRequest must be called before any read.
 */
package norlano.websupport.web.controller;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

@Named
@RequestScope
public class RequestParams implements Serializable {

	private HttpServletRequest	request;

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	private HttpServletRequest getRequest() {
		if (request == null) {
			throw new IllegalStateException("Request not set");
		}
		return request;
	}

	private void assertExist(String param) {
		if (!exist(param)) {
			throw new IllegalStateException("Parametro '" + param + "' nulo.");
		}
	}
	
	public boolean exist(String param) {
		return getRequest().getParameterMap().containsKey(param);
	}

	public String asString(String param) {
		assertExist(param);
		return getRequest().getParameter(param);
	}

	public Boolean asBoolean(String param) {
		assertExist(param);
		// Gives true only for "true" in any letter case; any other present value, empty included,
		// gives false.
		return Boolean.parseBoolean(getRequest().getParameter(param));
	}

	public Integer asInt(String param) {
		assertExist(param);
		return new Integer(getRequest().getParameter(param));
	}

	public Long asLong(String param) {
		assertExist(param);
		return new Long(getRequest().getParameter(param));
	}

	public Double asDouble(String param) {
		assertExist(param);
		try {
			// Uses pt-BR conventions, where a comma separates decimals and a dot groups thousands.
			return NumberFormat.getInstance(new Locale("pt", "BR")).parse(getRequest().getParameter(param)).doubleValue();
		} catch (ParseException pe) {
			throw new RuntimeException(pe);
		}
	}

	public Date asDate(String param, String format) {
		assertExist(param);
		try {
			return new SimpleDateFormat(format).parse(getRequest().getParameter(param));
		} catch (ParseException pe) {
			throw new RuntimeException(pe);
		}
	}

}
