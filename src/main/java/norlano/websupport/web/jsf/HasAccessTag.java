/*
 * Includes the tag's body only when SecurityContext.hasAccess grants the access named by the value
 * attribute. The attribute is evaluated on every apply, so it may be an EL expression; an empty
 * result raises a FaceletException instead of hiding the body.
 */
package norlano.websupport.web.jsf;

import norlano.websupport.security.SecurityContext;

import com.google.common.base.Strings;

import java.io.IOException;

import javax.el.ELException;
import javax.faces.FacesException;
import javax.faces.component.UIComponent;
import javax.faces.view.facelets.ComponentConfig;
import javax.faces.view.facelets.FaceletContext;
import javax.faces.view.facelets.FaceletException;
import javax.faces.view.facelets.TagAttribute;
import javax.faces.view.facelets.TagAttributeException;
import javax.faces.view.facelets.TagHandler;

public class HasAccessTag extends TagHandler {

    /**
     * Initialised after the TagHandler constructor has stored the tag config that
     * getRequiredAttribute reads.
     */
    private final TagAttribute value = getRequiredAttribute("value");

    @Override
    public void apply(FaceletContext faceletContext, UIComponent uiComponent)
                    throws IOException, FacesException, FaceletException, ELException {
        if (value == null) {
            throw new FaceletException("Atributo 'value' da tag hasAccess está nulo");
        }
        String access = value.getValue(faceletContext);
        
        if (Strings.isNullOrEmpty(access)) {
            throw new FaceletException("Valor do atributo 'value' da tag hasAccess está nulo");
        }
        
        // On denial nextHandler is skipped, so the children are never built into the component
        // tree.
        if (SecurityContext.hasAccess(access)) {
            this.nextHandler.apply(faceletContext, uiComponent);
        }
    }

    public HasAccessTag(ComponentConfig componentConfig) {
        super(componentConfig);
        if (value == null) {
            throw new TagAttributeException(this.value, "Informe o atributo 'value' da tag hasAccess");
        }
    }

}
