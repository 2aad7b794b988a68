/*
 * Renders the PrimeFaces InputText as a plain input, then chooses the numeric behaviour from the
 * InputNumber casas attribute. With no casas, a soNumero keypress handler is written ahead of the
 * component's own onkeypress. With casas set, a script after the input applies jQuery maskMoney
 * with comma decimals and that precision.
 */
package norlano.websupport.web.jsf.component.inputnumber;

import java.io.IOException;

import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

import org.primefaces.component.inputtext.InputText;
import org.primefaces.component.inputtext.InputTextRenderer;
import org.primefaces.util.ComponentUtils;
import org.primefaces.util.HTML;

public class InputNumberRenderer extends InputTextRenderer {
	
	@Override
    protected void encodeMarkup(FacesContext context, InputText inputText) throws IOException {
        ResponseWriter writer = context.getResponseWriter();
        String clientId = inputText.getClientId(context);

        writer.startElement("input", null);
        writer.writeAttribute("id", clientId, null);
        writer.writeAttribute("name", clientId, null);
        writer.writeAttribute("type", inputText.getType(), null);

        String valueToRender = ComponentUtils.getValueToRender(context, inputText);
        if (valueToRender != null) {
            writer.writeAttribute("value", valueToRender, null);
        }
        
        // onkeypress is excluded here because only the casas == null branch below writes it, so
        // with casas set the component's onkeypress is not output.
        renderPassThruAttributes(context, inputText, getPassThruAttrs());

        if (inputText.isDisabled()) {
            writer.writeAttribute("disabled", "disabled", null);
        }

        if (inputText.isReadonly()) {
            writer.writeAttribute("readonly", "readonly", null);
        }
        
        if (inputText.getStyle() != null) {
        	writer.writeAttribute("style", inputText.getStyle(), null);
        }
        
        // Colons in the client id are replaced so the class works as a jQuery selector; for
        // example, form:valor becomes money_form_valor.
        String classId = "money_" + inputText.getClientId().replaceAll(":", "_");
        // The component must be an InputNumber; any other InputText fails this cast.
        InputNumber in = (InputNumber) inputText;
        Integer casas = in.getCasas();
        // The thousands separator is empty only when milhar is explicitly false; null or true
        // gives a dot, so casas=2 formats like 1.234,56.
        String milhar = in.getMilhar() != null && in.getMilhar() == false ? "" : ".";
        writer.writeAttribute("class", createStyleClass(inputText) + " " + classId, "styleClass");
        if(casas == null) {
	        String onkeypressSuffix = (inputText.getOnkeypress() != null ? inputText.getOnkeypress() : "");
	        String onkeypress = "soNumero(event);" + onkeypressSuffix; 
	        writer.writeAttribute("onkeypress", onkeypress, "onkeyup");
        }

        writer.endElement("input");
        if(casas != null) {
            writer.startElement("script", null);
        	writer.write("jQuery(\"." + classId + "\").maskMoney({defaultZero:false, allowZero:true, allowNegative:false, thousands:'" + milhar + "', decimal:',', precision: " + casas + "});");
            writer.endElement("script");
        }
    }

	private String[] getPassThruAttrs() {
		String[] attrs = new String[HTML.INPUT_TEXT_ATTRS.length - 1];
		int i = 0;
		for (String s : HTML.INPUT_TEXT_ATTRS) {
			if (!"onkeypress".equals(s)) {
				attrs[i++] = s;
			}
		}
		return attrs;
	}

}
