/*
 * Base component that hides itself unless an access check passes. The hasAccess value is handed to
 * SecurityContext once, and the outcome is cached in the state helper and then combined with the
 * rendered attribute in isRendered. Without hasAccess the check counts as passed, and an unset
 * rendered falls back to the configured environment.
 */
package norlano.websupport.web.jsf.component;

import norlano.websupport.Configuracao;
import norlano.websupport.SpringContext;
import norlano.websupport.security.SecurityContext;

import javax.faces.component.UIComponentBase;
import javax.faces.component.UIComponentProxy;

import org.springframework.util.StringUtils;

public class UIComponenteSeguro extends UIComponentBase {

	public static final String COMPONENT_FAMILY = "norlano.websupport.web.jsf.component";
	
	enum PropertyKeys {
		hasAccess,
		securityValidated;
		String toString;
		
		PropertyKeys (String toString) {
			this.toString = toString;
		}
		
		PropertyKeys() {	}
		
		@Override 
		public String toString() {
			return ((this.toString != null) ? this.toString : super.toString());
		} 
	}
	
	@Override
	public boolean isRendered() {
		Boolean securityValidated = (Boolean) getStateHelper().get(PropertyKeys.securityValidated);
		// Computed once and saved as component state, so later isRendered calls skip
		// SecurityContext.
		if (securityValidated == null) {
			if (hasSecurityAttributes()) {
				securityValidated = SecurityContext.hasAccess(getHasAccess());
			}
			else {
				securityValidated = true;
			}
			getStateHelper().put(PropertyKeys.securityValidated, securityValidated);
		}
		Boolean rendered = (Boolean) getStateHelper().eval(UIComponentProxy.getPropertyKeys("rendered"));
		if (rendered == null) {
			if (hasSecurityAttributes()) {
				rendered = securityValidated;
			}
			else {
				// With no hasAccess and no rendered, the component is shown only when
				// isDesenvolvimento, isHomologacao or isTeste is true, and is hidden when none of
				// them holds.
				Configuracao config = (Configuracao) SpringContext.get("configuracao");
				rendered = (config.isDesenvolvimento() || config.isHomologacao() || config.isTeste());
			}
		}
		// An explicit rendered of true cannot override a failed access check.
		return rendered && securityValidated;
	}
	
	protected boolean hasSecurityAttributes() {
		return StringUtils.hasText(getHasAccess());
	}
	
	@Override
	public String getFamily() {
	  return COMPONENT_FAMILY;
	}
	
	@Override
	public String getRendererType() {
		return null;
	}

	public String getHasAccess() {
		return (String) getStateHelper().eval(PropertyKeys.hasAccess);
	}
	
	public void setHasAccess(String value) {
		getStateHelper().put(PropertyKeys.hasAccess, value);
	}
	
}
