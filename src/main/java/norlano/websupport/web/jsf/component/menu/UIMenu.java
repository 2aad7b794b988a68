package norlano.websupport.web.jsf.component.menu;

import java.io.IOException;

import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * Barra de menu horizontal: uma tabela de uma linha, em que cada UISubmenu ou UIItemMenu filho é
 * uma célula. A tabela e a linha ficam abertas para os filhos até o encodeEnd.
 */
public class UIMenu extends UIComponentBase {

	public static final String COMPONENT_FAMILY = "norlano.websupport.web.jsf.component";
	
	@Override
	public void encodeBegin(FacesContext context) throws IOException {
		ResponseWriter writer = context.getResponseWriter();
		writer.startElement("table", this);
		writer.writeAttribute("id", getClientId(context), null);
		writer.writeAttribute("class", "menu", null);
		writer.startElement("tr", this);
		writer.writeText("\n", null);
	}
	
	@Override
	public void encodeEnd(FacesContext context) throws IOException {
		ResponseWriter writer = context.getResponseWriter();
		writer.endElement("tr");
		writer.endElement("table");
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
