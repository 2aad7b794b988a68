/*
 * Renders one labelled form line as an HTML table. encodeBegin opens the table, a label th and a
 * content td, and encodeEnd closes them, so the children render inside that td. Before writing, it
 * walks all descendants looking for error messages. When any are found, the table gets an extra
 * error class and a first row listing them, aligned under the same label width.
 */
package norlano.websupport.web.jsf.component;

import java.io.IOException;
import java.util.ArrayList;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

public class UILinhaForm extends UIComponentBase {

	public static final String COMPONENT_FAMILY = "norlano.websupport.web.jsf.component";
	
	enum PropertyKeys {
		label,
		labelWidth;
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
	
	/**
	 * Walks all descendants depth-first and appends the detail of each message that is not INFO
	 * and has a non-empty detail. Each collected message is marked rendered, so message components
	 * set not to redisplay skip it.
	 */
	private void findErrors(ArrayList<String> errors, UIComponent root, FacesContext context) {
		for (UIComponent c : root.getChildren()) {
			for(FacesMessage fm : context.getMessageList(c.getClientId(context))) {
				if(fm.getSeverity() != FacesMessage.SEVERITY_INFO && (fm.getDetail() != null && !"".equals(fm.getDetail()))) {
					errors.add(fm.getDetail());
					fm.rendered();
				}
			}
			if(c.getChildCount() > 0) {
				findErrors(errors, c, context);
			}
		}
	}
	
	public void encodeBegin(FacesContext context) throws IOException {
		String styleClass = "ui-linha-form";
		ArrayList<String> errors = new ArrayList<String>();
		findErrors(errors, this, context);
		if(errors.size() > 0) {
			styleClass += " ui-linha-form-error";
		}
		
		ResponseWriter writer = context.getResponseWriter();
		writer.startElement( "table", this );
		writer.writeAttribute("id", getClientId(context), null);
		writer.writeAttribute("class", styleClass, null);
		// The messages row repeats the label width on an empty th so that its td lines up with the
		// field below.
		if(errors.size() > 0) {
			writer.startElement("tr", this);
			writer.writeAttribute("class", "ui-linha-form-messages", null);
			writer.startElement("th", this);
			writeLabelWidth(writer);
			writer.endElement("th");
			writer.startElement("td", this);
			for(String message : errors) {
				writer.startElement("span", this);
				writer.writeText( message, this, null );
				writer.endElement("span");
			}
			writer.endElement("td");
			writer.endElement("tr");
		}
		writer.startElement("tr", this);
		writer.startElement("th", this);
		writeLabelWidth(writer);
		if ( getAttributes().get("label") != null ) {
			writer.writeText(getAttributes().get("label"), this, null);
		}
		writer.endElement("th");
		writer.startElement("td", this);
	}
	
	/**
	 * "auto" keeps the label on one line at its natural width. Any other value is copied into the
	 * style verbatim, so labelWidth="120px" yields width: 120px and a bare number gets no unit.
	 */
	private void writeLabelWidth(ResponseWriter writer) throws IOException {
		if ( getAttributes().get("labelWidth") != null ) {
			if (getAttributes().get("labelWidth").equals("auto")) {
				writer.writeAttribute( "style", "width: auto; white-space: nowrap", "labelWidth" );
			}
			else {
				writer.writeAttribute( "style", "width: " + getAttributes().get("labelWidth"), "labelWidth" );
			}
		}
	}
	
	public void encodeEnd(FacesContext context) throws IOException {
		ResponseWriter writer = context.getResponseWriter();
		// Closes, in reverse order, the td, tr and table opened by encodeBegin.
		writer.endElement("td");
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

	public String getLabel() {
		return (String) getStateHelper().eval(PropertyKeys.label);
	}
	
	public void setLabel(String newLabel) {
		getStateHelper().put(PropertyKeys.label, newLabel);
	}
	
	public String getLabelWidth() {
		return (String) getStateHelper().eval(PropertyKeys.labelWidth);
	}
	
	public void setLabelWidth(String newLabelWidth) {
		getStateHelper().put(PropertyKeys.labelWidth, newLabelWidth);
	}
	
}
