package norlano.websupport.entity;

import java.io.Serializable;

import norlano.websupport.SpringContext;

import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.metadata.ClassMetadata;

/**
 * Superclasse das entidades JPA. As alterações são gravadas pelo
 * {@link PersistenceContext} da aplicação.
 */
@SuppressWarnings("serial")
public abstract class BaseEntity implements Serializable {

	public BaseEntity() {
		super();
	}

	/**
	 * Grava no banco o estado desta entidade.
	 */
	public void alterar() {
		SpringContext.get(PersistenceContext.class).alterar(this, true);
	}

	/**
	 * @return true quando o identificador mapeado da entidade é composto
	 */
	public boolean isCompositeId() {
		return getMetadata().getIdentifierType().isComponentType();
	}

	/**
	 * @return o identificador mapeado da entidade como String
	 */
	public String toStringMappedId() {
		Serializable id = getMetadata().getIdentifier(this, (SharedSessionContractImplementor) getSession());
		return id == null ? null : id.toString();
	}

	private Session getSession() {
		return SpringContext.get(PersistenceContext.class).getSession();
	}

	private ClassMetadata getMetadata() {
		return getSession().getSessionFactory().getClassMetadata(Hibernate.getClass(this));
	}
}
