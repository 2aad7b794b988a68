/*
 * Sets request and response character encodings before the rest of the chain reads parameters or
 * writes output. JSF ajax and REST calls are forced to UTF-8, other requests with no declared
 * charset get ISO-8859-1, and requests that already declare a charset keep it. JSF resource URIs
 * pass through untouched.
 */
package norlano.websupport.web.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CharacterEncodingFilter implements Filter {
	protected final Logger log = LoggerFactory.getLogger(this.getClass());

	public void init(FilterConfig filterConfig) throws ServletException {
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		String uri = request.getRequestURI();

		// Recursos do JSF (javax.faces.resource) passam direto, sem alterar o charset
		if (uri.toLowerCase().contains("javax.faces.resource")) {
			chain.doFilter(request, res);
			return;
		}

		HttpServletResponse response = (HttpServletResponse) res;

		log.debug("Current content-type: " + request.getContentType());
		log.debug("Current request charset: " + request.getCharacterEncoding());

		// The two UTF-8 branches override any charset the client declared, even a different one.
		if (request.getHeader("Faces-Request") != null && request.getHeader("Faces-Request").toLowerCase().contains("ajax")) {
			request.setCharacterEncoding("UTF-8");
			response.setCharacterEncoding("UTF-8");
			log.debug("Request charset was set to UTF-8 (because is Faces ajax)");
		} else if (request.getRequestURI().contains("app/rest")) {
			request.setCharacterEncoding("UTF-8");
			response.setCharacterEncoding("UTF-8");
			log.debug("Request charset was set to UTF-8 (because is REST)");
		} else if (request.getCharacterEncoding() == null) {
			request.setCharacterEncoding("ISO-8859-1");
			response.setCharacterEncoding("ISO-8859-1");
			log.debug("Request charset was set to ISO-8859-1");
		}

		chain.doFilter(request, response);
	}

}
