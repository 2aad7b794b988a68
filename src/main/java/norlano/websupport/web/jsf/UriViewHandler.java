/*
 * Makes forms under /view post back to the URI the browser requested instead of the view's own
 * path; the login view posts to that URI with "Process" appended, and all other views use the
 * wrapped handler.
 */
package norlano.websupport.web.jsf;

import javax.faces.application.ViewHandler;
import javax.faces.application.ViewHandlerWrapper;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

public class UriViewHandler extends ViewHandlerWrapper {

	private ViewHandler handler;

	public UriViewHandler(ViewHandler h) {
		this.handler = h;
	}

	@Override
	public ViewHandler getWrapped() {
		return this.handler;
	}

	@Override
	public String getActionURL(FacesContext ctx, String viewId) {
		String requestUri = ((HttpServletRequest) ctx.getExternalContext().getRequest()).getRequestURI();

		if (viewId.contains("/view/login.xhtml")) {			
			return requestUri + "Process";
		} else if (viewId.startsWith("/view") && viewId.endsWith(".xhtml")) {
			return requestUri;
		} else {
			return this.handler.getActionURL(ctx, viewId);
		}
	}
}
