/*
 * Resolves Facelets resources through the default resolver first and, when that finds nothing or
 * throws, through the thread's context class loader, so templates can come from the classpath.
 */
package norlano.websupport.web.jsf;

import com.sun.faces.facelets.impl.DefaultResourceResolver;

import java.net.URL;

import javax.faces.FacesException;

public class TemplateResolver extends DefaultResourceResolver {

	@Override
	public URL resolveUrl(String resource) {
		URL resourceUrl = null;
		FacesException lastException = null;
		
		try {
			resourceUrl = super.resolveUrl(resource);
		} catch (FacesException e) {
			lastException = e;
		}
		
		if (resourceUrl != null) {
			return resourceUrl;
		}
		
		try {
			String resourceStr = resource;
			// Class loader paths take no leading slash, so "/templates/a.xhtml" is looked up as
			// "templates/a.xhtml".
			if (resourceStr.startsWith("/")) {
				resourceStr = resourceStr.substring(1);
			}
			
			return Thread.currentThread().getContextClassLoader().getResource(resourceStr);
		} catch (Exception e) {
			try {
				return Thread.currentThread().getContextClassLoader().getResource(resource);
			} catch (Exception e1) {
				if (lastException != null) {
					throw lastException;
				} else {
					throw new FacesException(e1);
				}
			}
		}
	}
}
