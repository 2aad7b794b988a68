package norlano.websupport.web.converter;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.ConverterException;

/**
 * CPF guardado só com os 11 dígitos e exibido como 000.000.000-00. Os dígitos verificadores são
 * conferidos pelo CpfValidator, não aqui.
 */
@Converter
public class CpfConverter extends BaseConverter {

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		if (value == null || "".equals(value)) {
			return null;
		}
		String cpf = value.replaceAll("\\.", "").replaceAll("-", "");
		if (!cpf.matches("\\d{11}")) {
			FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, "O campo CPF deve possuir 11 dígitos", "O campo CPF deve possuir 11 dígitos");
			throw new ConverterException(msg);
		}
		return cpf;
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) {
		if (value == null) {
			return "";
		}
		// Aceita o valor já formatado; o que não tiver 11 dígitos volta sem máscara aplicada.
		String cpf = value.toString().replaceAll("\\.", "").replaceAll("-", "");
		if (!cpf.matches("\\d{11}")) {
			return value.toString();
		}
		return cpf.substring(0, 3) + "." + cpf.substring(3, 6) + "." + cpf.substring(6, 9) + "-" + cpf.substring(9);
	}
}
