package norlano.websupport.service;

import norlano.websupport.Configuracao;
import norlano.websupport.entity.BaseEntity;

import java.io.Serializable;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Gets its EntityManager from the JPA unit named "PU" instead of through the PersistenceContext
 * bean used by the other base classes.
 */
@Service
public class BaseService implements Serializable {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	@PersistenceContext(unitName = "PU")
	private transient EntityManager em;

	@Inject
	protected transient Configuracao configuracao;
	
	/**
	 * Recupera a sessão do Hibernate a partir do EntityManager injetado.
	 * @return sessão do Hibernate
	 */
	public Session getSession() {
		// em is transient and is null after deserialization or outside the container. This fails
		// with a clear message instead of a NullPointerException.
		if(em == null) {
			throw new IllegalStateException("entityManager está nulo");
		}
		// The cast only holds when Hibernate is the JPA provider.
		return (Session) em.getDelegate();
	}

	/**
	 * Limpa a sessão. Entidades que estiverem na sessão, ou seja, que tenham sido consultadas, cadastradas ou alteradas,
	 * serão destacadas do contexto de persistência, e não serão atualizadas no banco de dados.
	 * @see #desligarEntidade(Object)
	 * @see #desligarTodasEntidades(Class)
	 */
	public void limparSessao() {
		getSession().clear();
	}

	/**
	 * Destaca uma entidade do contexto de persistência (a sessão do hibernate). Entidades que estiverem na sessão,
	 * ou seja, que tenham sido consultadas, cadastradas ou alteradas, serão destacadas da sessão, e não serão atualizadas 
	 * no banco de dados.
	 */
	public void desligarEntidade(Object entidade) {
		getSession().evict(entidade);
	}

	/**
	 * Remove do cache de segundo nível todas as entidades de um determinado tipo, para que novas consultas
	 * obtenham dados atualizados do banco de dados.
	 */
	public void desligarTodasEntidades(Class tipoEntidade) {
		// Evicts only the second-level cache region. Instances already in the current session stay
		// as loaded.
		getSession().getSessionFactory().getCache().evictEntityRegion(tipoEntidade);
	}

	protected void destacar(BaseEntity entidade) {
		desligarEntidade(entidade);
	}

	protected void destacar(Class<? extends BaseEntity> tipoEntidade) {
		desligarTodasEntidades(tipoEntidade);
	}
}
