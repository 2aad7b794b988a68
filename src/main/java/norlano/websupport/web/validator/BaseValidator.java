/*
 * Base for JSF validators that gives each subclass a logger named after its runtime class.
 */
package norlano.websupport.web.validator;

import java.io.Serializable;

import javax.faces.validator.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseValidator implements Validator, Serializable {

	protected final Logger log = LoggerFactory.getLogger(getClass());
}
