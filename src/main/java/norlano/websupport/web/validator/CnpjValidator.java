/*
 * JSF validator registered as "cnpjValidator". It lets null and empty values through and rejects
 * any other value whose string form CnpjUtil.isValido refuses, with an error-severity message.
 */
package norlano.websupport.web.validator;

import norlano.websupport.util.CnpjUtil;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.FacesValidator;
import javax.faces.validator.ValidatorException;

@FacesValidator("cnpjValidator")
public class CnpjValidator extends BaseValidator {

	@Override
	public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
		if (value == null) {
			return;
		}

		// Any value type is accepted; only its toString text is checked.
		String strValue = value.toString();
		
		// Empty text passes as well, so only non-empty strings reach CnpjUtil.
		if ("".equals(strValue)) {
			return;
		}

		if (!CnpjUtil.isValido(strValue)) {
			FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, "CNPJ inválido", "CNPJ inválido");
			throw new ValidatorException(msg);
		}
	}
}
