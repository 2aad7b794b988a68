/*
 * Adds the ui-input-invalid style class to each input that fails validation and removes it once it
 * passes, by rewriting its styleClass attribute.
 */
package norlano.websupport.web.jsf;

import javax.faces.component.UIInput;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.SystemEvent;
import javax.faces.event.SystemEventListener;

public class PostValidationListener implements SystemEventListener {

	@Override
	public boolean isListenerForSource(Object source) {
		return source instanceof UIInput;
	}

	@Override
	public void processEvent(SystemEvent event) throws AbortProcessingException {
		UIInput source = (UIInput) event.getSource();
		String style = (String) source.getAttributes().get("styleClass");
		if (style == null)
			style = "";
		if (!source.isValid()) {
			if (!style.contains("ui-input-invalid"))
				style = style + " ui-input-invalid";
		} else {
			style = style.replace("ui-input-invalid", "");
		}
		// Collapses the double spaces left by adding or removing the class; one pass turns three
		// spaces into two, not one.
		style = style.replaceAll("  ", " ");
		source.getAttributes().put("styleClass", style);

	}

}
