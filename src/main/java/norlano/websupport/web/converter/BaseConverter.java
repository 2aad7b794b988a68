/*
 * Gives JSF converters a per-class logger and a Hibernate Session unwrapped from the entity
 * manager of persistence unit "PU"; the entity manager is transient, so serialization skips it.
 */
package norlano.websupport.web.converter;

import java.io.Serializable;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseConverter implements javax.faces.convert.Converter, Serializable {

	protected final Logger log = LoggerFactory.getLogger(this.getClass());

	@PersistenceContext(unitName = "PU")
	private transient EntityManager em;

	protected Session getSession() {
		return ((Session) em.getDelegate());
	}
	
}
