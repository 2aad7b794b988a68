/*
 * Renders a menu entry as a td holding a link with an optional left icon and a label span. The
 * link stays open until encodeEnd, so children render inside it. Inside a UISubmenu or
 * UISubmenuColuna the cell is also wrapped in its own tr, and visibility comes from the
 * UIComponenteSeguro access rules.
 */
package norlano.websupport.web.jsf.component.menu;

import norlano.websupport.web.jsf.component.UIComponenteSeguro;

import java.io.IOException;

import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

public class UIItemMenu extends UIComponenteSeguro {

	public static final String COMPONENT_FAMILY = "norlano.websupport.web.jsf.component";
	
	enum PropertyKeys {
		url,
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
	public void encodeBegin(FacesContext context) throws IOException {
		ResponseWriter writer = context.getResponseWriter();
		// The same parent test in encodeEnd closes this tr, so the two must stay in step.
		if (getParent() instanceof UISubmenu || getParent() instanceof UISubmenuColuna) {
			writer.startElement("tr", this);
		}
		writer.startElement("td", this);
		writer.startElement("a", this);
		// Relative urls get a leading slash if needed and then the request context path; for
		// example, pedidos/lista with context /app becomes /app/pedidos/lista. A missing url
		// becomes the context path plus /#, and http and https urls pass through unchanged.
		String url = (String) getAttributes().get("url");
		if (url == null) {
			url = "#";
		}
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			if (!url.startsWith("/")) {
				url = "/" + url;
			}
			url = context.getExternalContext().getRequestContextPath() + url;
		}
		writer.writeAttribute("href", url, null);
		String icone =  ((String) getAttributes().get("icone"));
		if (icone != null) {
			writer.startElement("span", this);
			writer.writeAttribute("class", "icon icon-left ", null);
			writer.startElement("span", this);
			writer.writeAttribute("class", "ui-icon " + icone, null);
			writer.endElement("span");
			writer.endElement("span");
		}
		writer.startElement("span", this);
		writer.writeAttribute("class", "label", null);
		if ( getAttributes().get("nome") != null ) {
			// writeText escapes the name, so any markup in it shows as text.
			writer.writeText(getAttributes().get("nome"), null);
		}		
		writer.endElement("span");
	}
	
	@Override
	public void encodeEnd(FacesContext context) throws IOException {
		ResponseWriter writer = context.getResponseWriter();
		writer.endElement("a");
		writer.endElement("td");
		if (getParent() instanceof UISubmenu || getParent() instanceof UISubmenuColuna) {
			writer.endElement("tr");
		}
		// The newline between items only spaces out the HTML source.
		writer.writeText("\n", null);
	}
	
	@Override
	public String getFamily() {
	  return COMPONENT_FAMILY;
	}
	
	@Override
	public String getRendererType() {
		return null;
	}

	public String getUrl() {
		return (String) getStateHelper().eval(PropertyKeys.url);
	}
	
	public void setUrl(String value) {
		getStateHelper().put(PropertyKeys.url, value);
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
