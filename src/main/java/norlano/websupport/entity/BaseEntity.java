package norlano.websupport.entity;

import java.io.Serializable;
import java.lang.reflect.Method;

import javax.persistence.Id;

import norlano.websupport.SpringContext;

import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.proxy.HibernateProxyHelper;
import org.springframework.util.ReflectionUtils;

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

	/**
	 * Entidades da mesma classe com o mesmo identificador são iguais (as telas acham a entidade
	 * relida na lista com indexOf). Sem identificador, só a própria instância.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof BaseEntity) || getClasse() != ((BaseEntity) o).getClasse()) {
			return false;
		}
		Object id = getIdAnotado();
		return id != null && id.equals(((BaseEntity) o).getIdAnotado());
	}

	@Override
	public int hashCode() {
		Object id = getIdAnotado();
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}

	private Class<?> getClasse() {
		return HibernateProxyHelper.getClassWithoutInitializingProxy(this);
	}

	/**
	 * O valor do getter anotado com @Id, sem passar pela sessão; null se não houver.
	 */
	private Object getIdAnotado() {
		for (Method m : getClasse().getMethods()) {
			if (m.isAnnotationPresent(Id.class)) {
				return ReflectionUtils.invokeMethod(m, this);
			}
		}
		return null;
	}

	private Session getSession() {
		return SpringContext.get(PersistenceContext.class).getSession();
	}

	private ClassMetadata getMetadata() {
		return getSession().getSessionFactory().getClassMetadata(Hibernate.getClass(this));
	}
}
