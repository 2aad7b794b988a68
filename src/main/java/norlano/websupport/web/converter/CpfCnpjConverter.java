package norlano.websupport.web.converter;

import com.google.common.base.Strings;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.ConverterException;
import javax.inject.Inject;

@Converter
public class CpfCnpjConverter extends BaseConverter {

	/**
	 * Delegates.
	 */
	@Inject
	private CpfConverter cpfConverter;

	@Inject
	private CnpjConverter cnpjConverter;

	/**
	 * Picks the delegate by the number of digits, separators stripped as in getAsString: 11 go to
	 * cpfConverter and 14 to cnpjConverter, so a formatted value converts back. Null or empty gives
	 * null, and any other length fails conversion.
	 */
	public Object getAsObject(FacesContext context, UIComponent component, String value) {

		if (Strings.isNullOrEmpty(value)) {
			return null;
		} else if (value.replaceAll("[./-]", "").length() == 11) {
			return cpfConverter.getAsObject(context, component, value);
		} else if (value.replaceAll("[./-]", "").length() == 14) {
			return cnpjConverter.getAsObject(context, component, value);
		} else {
			FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, "O campo CPF/CNPJ possuir 11 ou 14 dígitos", "O campo CPF/CNPJ possuir 11 ou 14 dígito");
			throw new ConverterException(msg);
		}

	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) {
		if (value == null) {
			return "";
		} else {
			if (!(value instanceof String)) {
				return value.toString();
			} else {
				String str = (String) value;
				// Separators are stripped only to measure the length, and the delegate still gets
				// the original value. For example, "123.456.789-01" has 14 characters but 11
				// digits, so it goes to cpfConverter.
				str = str.replaceAll("\\.", "").replaceAll("-", "").replaceAll("/", "");
				if (str.length() == 11)
					return cpfConverter.getAsString(context, component, value);
				else if (str.length() == 14)
					return cnpjConverter.getAsString(context, component, value);
				else
					return str;
			}

		}
	}

}
