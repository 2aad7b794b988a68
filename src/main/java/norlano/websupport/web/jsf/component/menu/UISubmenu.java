/*
 * Renders a submenu in one of two shapes chosen by its parent. Directly under a UIMenu it writes a
 * td with a label link and an optional right-hand icon, then opens a div.submenu table that its
 * children fill and encodeEnd closes. Under any other parent it writes only a separator row with
 * its name, and its children follow as sibling rows in the surrounding table.
 */
package norlano.websupport.web.jsf.component.menu;

import norlano.websupport.web.jsf.component.UIComponenteSeguro;

import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.component.UIComponentProxy;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

public class UISubmenu extends UIComponenteSeguro {

	public static final String COMPONENT_FAMILY = "norlano.websupport.web.jsf.component";
	
	enum PropertyKeys {
		nome,
		icone;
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
		Boolean rendered = (Boolean) getStateHelper().eval(UIComponentProxy.getPropertyKeys("rendered"));
		// With no explicit rendered, the submenu shows only if at least one child renders, so a
		// submenu whose items all fail their access checks disappears. The result is stored with
		// setRendered, so later calls reuse it, and super.isRendered then applies the inherited
		// access check as well.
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
		// UISubmenuColuna and UIItemMenu test for a UISubmenu parent to add their own tr rows
		// inside the table opened here.
		if (getParent() instanceof UIMenu) {
			writer.startElement("td", this);
			writer.startElement("a", this);
			writer.writeAttribute("href", "#", null);
			writer.startElement("span", this);
			writer.writeAttribute("class", "label", null);
			if (getAttributes().get("nome") != null) {
				writer.writeText(getAttributes().get("nome"), null);
			}
			writer.endElement("span");
			String icone =  ((String) getAttributes().get("icone"));
			if (icone != null) {
				writer.startElement("span", this);
				writer.writeAttribute("class", "icon icon-right", null);
				writer.startElement("span", this);
				writer.writeAttribute("class", "ui-icon " + icone, null);
				writer.endElement("span");
				writer.endElement("span");
			}
			writer.endElement("a");
			writer.writeText("\n", null);
			writer.startElement("div", this);
			writer.writeAttribute("class", "submenu", null);
			writer.startElement("table", this);
			writer.writeText("\n", null);
		}
		else {
			writer.startElement("tr", this);
			writer.startElement("td", this);
			writer.writeAttribute("class", "separador", null);
			if (getAttributes().get("nome") != null) {
				writer.writeText(getAttributes().get("nome"), null);
			}
			writer.endElement("td");
			writer.endElement("tr");
			writer.writeText("\n", null);
		}
	}
	
	@Override
	public void encodeEnd(FacesContext context) throws IOException {
		ResponseWriter writer = context.getResponseWriter();
		// Only the UIMenu shape leaves elements open; the separator row is already complete after
		// encodeBegin.
		if (getParent() instanceof UIMenu) {
			writer.endElement("table");
			writer.endElement("div");
			writer.endElement("td");
			writer.writeText("\n", null);
		}
	}
	
	@Override
	public String getFamily() {
	  return COMPONENT_FAMILY;
	}
	
	@Override
	public String getRendererType() {
		return null;
	}

	public String getNome() {
		return (String) getStateHelper().eval(PropertyKeys.nome);
	}
	
	public void setNome(String value) {
		getStateHelper().put(PropertyKeys.nome, value);
	}
	
	public String getIcone() {
		return (String) getStateHelper().eval(PropertyKeys.icone);
	}
	
	public void setIcone(String value) {
		getStateHelper().put(PropertyKeys.icone, value);
	}
}
