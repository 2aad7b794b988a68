package norlano.websupport.web.converter;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.ConverterException;

/**
 * CNPJ guardado só com os 14 dígitos e exibido como 00.000.000/0000-00. Os dígitos verificadores
 * são conferidos pelo CnpjValidator, não aqui.
 */
@Converter
public class CnpjConverter extends BaseConverter {

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		if (value == null || "".equals(value)) {
			return null;
		}
		String cnpj = value.replaceAll("\\.", "").replaceAll("-", "").replaceAll("/", "");
		if (!cnpj.matches("\\d{14}")) {
			FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, "O campo CNPJ deve possuir 14 dígitos", "O campo CNPJ deve possuir 14 dígitos");
			throw new ConverterException(msg);
		}
		return cnpj;
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) {
		if (value == null) {
			return "";
		}
		// Aceita o valor já formatado; o que não tiver 14 dígitos volta sem máscara aplicada.
		String cnpj = value.toString().replaceAll("\\.", "").replaceAll("-", "").replaceAll("/", "");
		if (!cnpj.matches("\\d{14}")) {
			return value.toString();
		}
		return cnpj.substring(0, 2) + "." + cnpj.substring(2, 5) + "." + cnpj.substring(5, 8) + "/" + cnpj.substring(8, 12) + "-" + cnpj.substring(12);
	}
}
