/*
 * JSF validator registered as "emailValidator". It skips null and empty values and throws a
 * ValidatorException carrying an error-severity message when EmailUtil.isValido rejects the
 * value's string form.
 */
package norlano.websupport.web.validator;

import norlano.websupport.util.EmailUtil;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.FacesValidator;
import javax.faces.validator.ValidatorException;

@FacesValidator("emailValidator")
public class EmailValidator extends BaseValidator {

    @Override
	public void validate(FacesContext facesContext, UIComponent uiComponent, Object value) throws ValidatorException {
		if (value == null) {
			return;
		}

		// Works on the toString text, so any value type can be validated.
		String strValue = value.toString();
		
		// An empty string is accepted without calling EmailUtil.
		if ("".equals(strValue)) {
			return;
		}
		
		if (!EmailUtil.isValido(strValue)) {
			FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, "E-Mail inválido", "E-Mail inválido");
			throw new ValidatorException(msg);
		}
	}
}
