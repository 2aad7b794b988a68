/*
 * Lets JSF EL pages read Spring messages in two steps. First, a bare "resourceBundle" becomes the
 * web application context. Then any String property on a MessageSource base becomes that key's
 * message in the view's locale. For example, #{resourceBundle['cliente.nome']} resolves the
 * context first, then looks up "cliente.nome" on it. getType, setValue and isReadOnly share
 * isResolvivel, which matches the same two cases as getValue, so all four agree on what this
 * resolver claims.
 */
package norlano.websupport.web.jsf;

import java.beans.FeatureDescriptor;
import java.util.Iterator;
import java.util.Locale;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.PropertyNotWritableException;
import javax.faces.context.FacesContext;

import org.springframework.context.MessageSource;
import org.springframework.web.jsf.FacesContextUtils;

/**
 * Resolve "resourceBundle" como o MessageSource da aplicação Spring, e resourceBundle['chave'] como
 * a mensagem no locale da view. Qualquer outro nome fica sem resolver, para os resolvers seguintes.
 */
public class MvcResourceFacesELResolver extends ELResolver {

	private static final String RESOURCE_BUNDLE = "resourceBundle";

	@Override
	public Object getValue(ELContext elContext, Object base, Object property) {
		// Fetched before either branch because both need it: the first to find the application
		// context, the second to read the view root's locale.
		FacesContext context = (FacesContext) elContext.getContext(FacesContext.class);
		if (base == null && RESOURCE_BUNDLE.equals(property)) {
			elContext.setPropertyResolved(true);
			return FacesContextUtils.getRequiredWebApplicationContext(context);
		}
		// Matches any MessageSource base, not only the context returned above, so a MessageSource
		// reached by another expression is also resolved here.
		if (base instanceof MessageSource && property instanceof String) {
			elContext.setPropertyResolved(true);
			String chave = (String) property;
			Locale locale = context.getViewRoot().getLocale();
			// Chave inexistente aparece como "???chave???", como nos resource bundles do JSF.
			return ((MessageSource) base).getMessage(chave, null, "???" + chave + "???", locale);
		}
		// Not marking the property resolved leaves it to the next resolvers in the chain.
		return null;
	}

	@Override
	public Class<?> getType(ELContext elContext, Object base, Object property) {
		if (isResolvivel(base, property)) {
			elContext.setPropertyResolved(true);
			// A null base can only be the "resourceBundle" case, whose value is the context, which
			// Spring makes a MessageSource; otherwise the value is a message text.
			return base == null ? MessageSource.class : String.class;
		}
		return null;
	}

	@Override
	public void setValue(ELContext elContext, Object base, Object property, Object value) {
		if (isResolvivel(base, property)) {
			// Throws without marking the property resolved, so every write attempt on either case
			// fails here.
			throw new PropertyNotWritableException("O resourceBundle é somente leitura");
		}
	}

	@Override
	public boolean isReadOnly(ELContext elContext, Object base, Object property) {
		if (isResolvivel(base, property)) {
			elContext.setPropertyResolved(true);
			return true;
		}
		return false;
	}

	@Override
	public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext elContext, Object base) {
		// Returning null offers no descriptors for tooling to list.
		return null;
	}

	@Override
	public Class<?> getCommonPropertyType(ELContext elContext, Object base) {
		return base == null || base instanceof MessageSource ? String.class : null;
	}

	private boolean isResolvivel(Object base, Object property) {
		return (base == null && RESOURCE_BUNDLE.equals(property))
				|| (base instanceof MessageSource && property instanceof String);
	}

}
