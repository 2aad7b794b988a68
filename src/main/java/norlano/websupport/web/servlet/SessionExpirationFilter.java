/*
 * Sets the inactivity timeout of every request's session to the maxInterval init parameter, in
 * seconds, before passing the request on. An exception thrown while doing this is ignored, so the
 * request always continues down the chain.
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

public class SessionExpirationFilter implements Filter {
	int maxInterval;
	
	public void init(FilterConfig filterConfig) throws ServletException {
		maxInterval = new Integer(filterConfig.getInitParameter("maxInterval"));
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		try {
			HttpServletRequest request = (HttpServletRequest) req;
			// getSession() creates a session if the request has none, so every filtered request
			// ends up with one.
			request.getSession().setMaxInactiveInterval(maxInterval);
		} catch (Exception e) {
		}
		
		chain.doFilter(req, res);
	}

	public void destroy() { }
}
