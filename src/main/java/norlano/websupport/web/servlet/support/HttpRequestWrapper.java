/*
 * Wraps a servlet request so that locale lookups ignore the client's headers and always report
 * pt-BR. Every other call goes to the wrapped request.
 */
package norlano.websupport.web.servlet.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class HttpRequestWrapper extends HttpServletRequestWrapper {

	private static final Locale LOCALE = new Locale("pt", "BR");
	/**
	 * Holds only LOCALE, added in the static block; each getLocales call builds a new enumeration
	 * over it.
	 */
	private static final ArrayList<Locale> LOCALES = new ArrayList<Locale>();

	static {
		LOCALES.add(LOCALE);
	}

	public HttpRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	@Override
	public Locale getLocale() {
		return LOCALE;
	}

	@Override
	public Enumeration<Locale> getLocales() {
		return Collections.enumeration(LOCALES);
	}
}
