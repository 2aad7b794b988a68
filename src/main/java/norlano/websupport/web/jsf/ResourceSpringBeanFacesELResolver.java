package norlano.websupport.web.jsf;

import javax.el.CompositeELResolver;

import org.springframework.web.jsf.el.SpringBeanFacesELResolver;

/**
 * Composite ELResolver for JSF combining MVC resource resolution and Spring beans.
 *
 */
public class ResourceSpringBeanFacesELResolver extends CompositeELResolver {

	public ResourceSpringBeanFacesELResolver() {
		super();
		
		// Order matters: CompositeELResolver tries MVC resources first and Spring beans only while
		// the property is still unresolved.
		add(new MvcResourceFacesELResolver());
		add(new SpringBeanFacesELResolver());
	}
	
}
