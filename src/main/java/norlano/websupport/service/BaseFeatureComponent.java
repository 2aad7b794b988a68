/*
 * Abstract base for components that adds a class-specific logger and an injected, non-serialized
 * Configuracao to BaseFeatureStereotype's persistence helpers.
 */
package norlano.websupport.service;

import norlano.websupport.Configuracao;

import java.io.Serializable;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseFeatureComponent extends BaseFeatureStereotype implements Serializable {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	@Inject
	protected transient Configuracao configuracao;
	
}
