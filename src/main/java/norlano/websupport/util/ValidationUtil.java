/*
 * Turns Bean Validation constraint violations on an entity into error messages in a Spring Web
 * Flow message context. The ValidationContext overload only extracts its message context and
 * delegates. The other runs the injected Validator and, for each violation, builds the message
 * source from prepareJsfPath and the label key from prepareFieldResourceKey. It resolves that key
 * through ResourcesUtil and prefixes the label to the violation text.
 */
package norlano.websupport.util;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.binding.message.MessageBuilder;
import org.springframework.binding.message.MessageContext;
import org.springframework.binding.validation.ValidationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class ValidationUtil {

    @Autowired
    private Validator validator;

    @Autowired
    private ResourcesUtil resourcesUtil;

    public void validate(String formId, Object entity, ValidationContext context) {
        MessageContext messageContext = context.getMessageContext();
        validate(formId, entity, messageContext);
    }

    public void validate(String formId, Object entity, MessageContext messageContext) {
        // An entity with no violations adds no messages.
        Set<ConstraintViolation<Object>> violations = validator.validate(entity);
        for (ConstraintViolation<Object> violation : violations) {
            String jsfFieldPath = prepareJsfPath(formId, violation.getPropertyPath().toString());
            MessageBuilder messageBuilder = new MessageBuilder().error().source(jsfFieldPath);

            String fieldResourceKey = prepareFieldResourceKey(entity, violation.getPropertyPath().toString());
            String localizedFieldLabel = resourcesUtil.getProperty(fieldResourceKey);
            messageBuilder.defaultText(localizedFieldLabel + ": " + violation.getMessage());
            messageContext.addMessage(messageBuilder.build());
        }
    }

    public String prepareJsfPath(String formId, String field) {
        // Dots become colons so a nested path matches a JSF client id, e.g. formId "userForm" and
        // field "address.city" give "userForm:address:city".
        return formId + ":" + field.replace(".", ":");
    }

    public String prepareFieldResourceKey(Object entity, String field) {
        String className = entity.getClass().getSimpleName();
        String uncapitalizedName = StringUtils.uncapitalize(className);
        // For example, an entity of class OrderItem with field "quantity" gives the key
        // "orderItem_quantity".
        return uncapitalizedName + "_" + field;
    }
}
