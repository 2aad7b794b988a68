/*
 * Adds an X-UA-Compatible header to every response, including chrome=1 unless the chromeFrame
 * choice is off. The choice defaults to on and is remembered in the session; a chromeFrame request
 * parameter changes it for this request and for later ones.
 */
package norlano.websupport.web.servlet;

import com.google.common.base.Strings;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IECompatibleFilter implements Filter {

	public void init(FilterConfig filterConfig) throws ServletException {
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletResponse response = (HttpServletResponse) res;
		HttpServletRequest request = (HttpServletRequest) req;
		boolean aplicarChromeFrame = true;

		// getSession() creates a session when none exists, so every request passing through here
		// ends up with one.
		Boolean chromeFrameSessao = (Boolean) request.getSession().getAttribute("IECompatibleFilter.chromeFrame");
		if (chromeFrameSessao != null) {
			aplicarChromeFrame = chromeFrameSessao.booleanValue();
		}

		String chromeFrameRequest = request.getParameter("chromeFrame");
		if (!Strings.isNullOrEmpty(chromeFrameRequest)) {
			// Only the text false, in any letter case, turns it off; any other non-empty value,
			// such as no or 0, turns it on.
			if (chromeFrameRequest.toLowerCase().equals("false")) {
				aplicarChromeFrame = false;
			} else {
				aplicarChromeFrame = true;
			}
		}

		request.getSession().setAttribute("IECompatibleFilter.chromeFrame", aplicarChromeFrame);

		if (aplicarChromeFrame) {
			response.addHeader("X-UA-Compatible", "IE=edge,chrome=1");
		} else {
			response.addHeader("X-UA-Compatible", "IE=edge");
		}

		chain.doFilter(req, response);
	}

}
