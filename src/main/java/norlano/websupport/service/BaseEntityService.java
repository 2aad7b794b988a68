/*
 * Generic base for services tied to one entity type: subclasses supply the class through
 * getTipoEntidade, and the lookup, listing and criteria methods pass that class to the injected
 * persistence context. Create, change and delete work on the Hibernate session that context
 * returns. The collection variants loop over the single-entity methods, so a subclass override of
 * those (for example one that adds validation) also runs for each element. Both injected fields
 * are transient, so they are not written when the service is serialized.
 */
package norlano.websupport.service;

import norlano.websupport.Configuracao;
import norlano.websupport.entity.BaseEntity;
import norlano.websupport.entity.PersistenceContext;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public abstract class BaseEntityService<T extends BaseEntity> implements Serializable {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	@Inject
	protected transient Configuracao configuracao;
	
	@Inject
	private transient PersistenceContext persistence;
	
	public Session getSession() {
		return persistence.getSession();
	}
	
	public abstract Class<T> getTipoEntidade();
	
	public T criar() {
		try {
			// Class.newInstance needs an accessible no-argument constructor; any reflective
			// failure, including an exception thrown by that constructor, is wrapped in a
			// RuntimeException.
			return getTipoEntidade().newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Entidade sem construtor público", e);
		}
	}
	
	@Transactional
	public void cadastrar(T entidade) {
		getSession().save(entidade);
	}

	@Transactional
	public void cadastrar(Collection<T> entidades) {
		// A null collection does nothing; each element, null or not, is handed to the
		// single-entity method.
		if(entidades != null) {
			for(T t : entidades) {
				cadastrar(t);
			}
		}
	}
	
	@Transactional
	public void alterar(T entidade) {
		// merge copies the state onto a managed instance and leaves the argument itself detached,
		// so later changes to the argument are not tracked.
		getSession().merge(entidade);
	}

	@Transactional
	public void alterar(Collection<T> entidades) {
		if(entidades != null) {
			for(T t : entidades) {
				alterar(t);
			}
		}
	}

	@Transactional
	public void remover(T entidade) {
		// delete needs an instance the session manages, so a detached entity is merged first and
		// the managed copy that merge returns is the one deleted.
		entidade = (T) getSession().merge(entidade);
		getSession().delete(entidade);
	}

	@Transactional
	public void remover(Collection<T> entidades) {
		if(entidades != null) {
			for(T t : entidades) {
				remover(t);
			}
		}
	}

	@Transactional
	public void salvar(T entidade) {
		// saveOrUpdate inserts a transient entity and reattaches a detached one for update,
		// deciding by its identifier.
		getSession().saveOrUpdate(entidade);
	}
	
	protected void sincronizarSessao() {
		persistence.sincronizarSessao();
	}
	
	protected void limparSessao() {
		persistence.limparSessao();
	}

	protected void destacar(BaseEntity entidade) {
		persistence.destacar(entidade);
	}

	protected void destacar(Class<? extends BaseEntity> clazz) {
		persistence.destacar(clazz);
	}

	protected Criteria createCriteria(String alias) {
		return persistence.createCriteria(getTipoEntidade(), alias);
	}
	
	protected Criteria createCriteria() {
		return persistence.createCriteria(getTipoEntidade());
	}
	
	/**
	 * @deprecated utilizar {@link #createCriteria(String)} ou {@link #createCriteria()}
	 */
	@Deprecated
	protected Criteria getCriteria() {
		Criteria crit = getSession().createCriteria(getTipoEntidade(), "entidade");
		// DISTINCT_ROOT_ENTITY collapses the duplicate root rows that a join fetch on a collection
		// would otherwise return.
		crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		return crit;
	}

	protected SQLQuery createSQLQuery(String queryString) {
		return persistence.createSQLQuery(queryString);
	}
	
	protected void setFetchJoin(Criteria crit, String fetch) {
		persistence.setFetchJoin(crit, fetch);
	}
	
	public T obterPorId(Serializable id, String fetch) {
		return persistence.obterPorId(getTipoEntidade(), id, fetch);
	}

	public T obterPorIdLock(Serializable id, LockOptions lock) {
		return persistence.obterPorId(getTipoEntidade(), id, lock);
	}

	public T obterPorId(Serializable id) {
		return persistence.obterPorId(getTipoEntidade(), id);
	}
	
	public List<T> pesquisar(String ordenarPor, Boolean ordemAsc, String fetch) {
		return persistence.pesquisar(getTipoEntidade(), ordenarPor, ordemAsc, fetch);
	}
	
	public List<T> pesquisar(String ordenarPor, Boolean ordemAsc) {
		return persistence.pesquisar(getTipoEntidade(), ordenarPor, ordemAsc);
	}

	public List<T> pesquisar() {
		return persistence.pesquisar(getTipoEntidade());
	}
}
