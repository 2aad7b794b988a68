package norlano.websupport.web.jsf.component.menu;

import norlano.websupport.web.jsf.component.UIComponenteSeguro;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.component.UIComponentProxy;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * Column of a submenu. The first rendered column opens a shared tr and the last rendered one closes
 * it, so all columns sit in one row. Outside a UISubmenu no tr is written.
 */
public class UISubmenuColuna extends UIComponenteSeguro {

	public static final String COMPONENT_FAMILY = "norlano.websupport.web.jsf.component";
	
	@Override
	public boolean isRendered() {
		Boolean rendered = (Boolean) getStateHelper().eval(UIComponentProxy.getPropertyKeys("rendered"));
		// Same rule as UISubmenu: with no explicit rendered, the column shows only when some child
		// renders, and the result is stored.
		if (rendered == null) {
			rendered = false;
			for (UIComponent c : getChildren()) {
				if (c.isRendered()) {
					rendered = true;
					break;
				}
			}
			setRendered(rendered);
		}
		return super.isRendered();
	}
	
	@Override
	public void encodeBegin(FacesContext context) throws IOException {
		ResponseWriter writer = context.getResponseWriter();
		if (iAmFirst()) {
			writer.startElement("tr", this);
		}
		writer.startElement("td", this);
		writer.writeAttribute("class", "coluna", null);
		writer.startElement("table", this);
	}
	
	@Override
	public void encodeEnd(FacesContext context) throws IOException {
		ResponseWriter writer = context.getResponseWriter();
		writer.endElement("table");
		writer.endElement("td");
		if (iAmLast()) {
			writer.endElement("tr");
		}
	}
	
	private boolean iAmFirst() {
		if (getParent() instanceof UISubmenu) {
			// Position is taken among the parent's children that render, by identity.
			for (UIComponent c : getParent().getChildren()) {
				if (c.isRendered()) {
					return c == this;
				}
			}
		}
		return false;
	}
	
	private boolean iAmLast() {
		if (getParent() instanceof UISubmenu) {
			for (int i = getParent().getChildren().size() - 1; i >= 0; i--) {
				if (getParent().getChildren().get(i).isRendered()) {
					return getParent().getChildren().get(i) == this;
				}
			}
		}
		return false;
	}
	
	@Override
	public String getFamily() {
	  return COMPONENT_FAMILY;
	}
	
	@Override
	public String getRendererType() {
		return null;
	}
	
}
