package norlano.websupport.entity;

import java.io.Serializable;
import java.util.List;

import javax.inject.Named;
import javax.persistence.EntityManager;

import org.apache.commons.lang3.NotImplementedException;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.LockOptions;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Operações de persistência sobre a sessão do Hibernate obtida do
 * {@link EntityManager}.
 */
@Named
public class PersistenceContext implements Serializable {

    /**
     * The field is transient, so a deserialized instance has a null em until it is injected again,
     * and every method that needs the session then throws IllegalStateException.
     */
    @javax.persistence.PersistenceContext(unitName = "PU")
    private transient EntityManager em;

    // -- sessao/transacao

    /**
     * Obtém objeto {@link Session} através do {@link EntityManager} do JPA.
     * 
     * @return Session do Hibernate
     */
    public Session getSession() {
        if (em == null) {
            throw new IllegalStateException("entityManager está nulo");
        }
        // The cast assumes Hibernate is the JPA provider behind this EntityManager.
        return (Session) em.getDelegate();
    }

    /**
     * Sincroniza a sessão atual com o banco de dados
     */
    public void sincronizarSessao() {
        getSession().flush();
    }

    /**
     * Remove os objetos em cache do sessão atual
     */
    public void limparSessao() {
        getSession().clear();
    }

    /**
     * Remove o objeto em cache do sessão atual
     * 
     * @param entidade
     */
    public void destacar(BaseEntity entidade) {
        getSession().evict(entidade);
    }

    /**
     * Remove a classe do cache de segundo nível.
     * 
     * @param tipoEntidade
     */
    public void destacar(Class<?> tipoEntidade) {
        if (em == null) {
            throw new IllegalStateException("entityManager está nulo");
        }
        // This clears the shared second-level cache for the whole type, across all sessions.
        // Entities already held by the current session stay there.
        em.getEntityManagerFactory().getCache().evict(tipoEntidade);
    }
    /**
     * Reverte as alterações feitas na entidade, relendo os dados do banco.
     * 
     * @param entidade
     */
    public void reverter(BaseEntity entidade) {
        // Unflushed changes to the entity are discarded in favour of the state read from the
        // database.
        getSession().refresh(entidade);
    }

    // -- criteria builder

    /**
     * Cria um Criteria do Hibernate
     * 
     * @return objeto Criteria pronto para uso
     */
    public Criteria createCriteria(Class<?> clazz, String alias) {
        Criteria crit = getSession().createCriteria(clazz, alias);

        // Possiveis duplicatas geradas pelo criteria sao tratadas apenas apos
        // o resultado do Db ser obtido -- isso eh diferente de usar DISTINCT
        // no SQL
        crit.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

        // Duplicates are removed in memory, so setMaxResults limits joined rows, not distinct
        // entities.
        return crit;
    }

    /**
     * Cria um Criteria do Hibernate
     * 
     * @param clazz
     * @return
     */
    public Criteria createCriteria(Class<?> clazz) {
        // Criteria built here use the alias entidade, so property paths may be prefixed with it.
        return createCriteria(clazz, "entidade");
    }

    /**
     * Cria uma Query de SQL
     * 
     * @return SQLQuery
     */
    public SQLQuery createSQLQuery(String queryString) {
        return getSession().createSQLQuery(queryString);
    }

    /**
     * Configura as associações de uma consulta (via HQL ou Criteria) para serem
     * trazidas na mesma consulta. Eh a mesma coisa que um {@code JOIN FETCH}
     * no HQL.
     * 
     * Ex. {@code "senador.discursos, senador.emendas"}
     * 
     * @param crit
     * @param fetch
     *            lista de atributos separados por virgula que devem ser
     *            trazidos via Join Fetch.
     * 
     */
    public void setFetchJoin(Criteria crit, String fetch) {
        if (fetch == null) {
            return;
        }
        // Entries are trimmed, so "a, b" sets JOIN on "a" and "b". A null list leaves the criteria
        // unchanged.
        for (String s : fetch.split(",")) {
            crit.setFetchMode(s.trim(), FetchMode.JOIN);
        }
    }

    // -- operaçao direta com objetos

    /**
     * Não implementado; sempre lança {@link NotImplementedException}.
     * 
     * @param clazz
     *            classe do objeto
     * @param id
     *            id a ser consultado
     */
    public <T extends BaseEntity> T obterReferencia(Class<T> clazz, Serializable id) {
        throw new NotImplementedException("");
    }

    /**
     * Obtém do banco o objeto especificado, podendo trazer associações lazy na
     * mesma consulta.
     * 
     * @param clazz
     *            classe do objeto
     * @param id
     *            id a ser consultado
     * @param fetch
     *            lista de atributos a serem trazidos na mesma query via Join
     *            Fetch
     */
    public <T extends BaseEntity> T obterPorId(Class<T> clazz, Serializable id, String fetch) {
        Criteria crit = createCriteria(clazz);
        crit.add(Restrictions.idEq(id));
        setFetchJoin(crit, fetch);
        // Returns null when no row matches. The root-entity transformer collapses join-fetch
        // duplicates of the same entity before uniqueness is checked.
        return (T) crit.uniqueResult();
    }
    /**
     * Loads by primary key with the given lock, without criteria or fetch joins, and returns null
     * if the row does not exist.
     */
    public <T extends BaseEntity> T obterPorId(Class<T> clazz, Serializable id, LockOptions lock) {
        return (T) getSession().get(clazz, id, lock);
    }

    /**
     * Obtém do banco o objeto especificado
     * 
     * @param clazz
     *            classe do objeto
     * @param id
     *            id a ser consultado
     */
    public <T extends BaseEntity> T obterPorId(Class<T> clazz, Serializable id) {
        // The cast to String picks the fetch overload, since a bare null would be ambiguous with
        // the LockOptions one.
        return obterPorId(clazz, id, (String) null);
    }

    /**
     * Obtém todos os objetos do tipo especificado, ordenando e trazendo lazy em
     * uma única query.
     * 
     * @param clazz
     *            classe dos objetos
     * @param ordenarPor
     *            campo de ordenação
     * @param ordemAsc
     *            se for ascendente ou descendente
     * @param fetch
     *            lista de atributos a serem trazidos na mesma query via Join
     *            Fetch
     * 
     * @return lista de objetos
     */
    public <T extends BaseEntity> List<T> pesquisar(Class<T> clazz, String ordenarPor, Boolean ordemAsc, String fetch) {
        Criteria crit = createCriteria(clazz);
        if (ordenarPor != null) {
            // ordemAsc is unboxed here, so it must be non-null whenever ordenarPor is given.
            crit.addOrder(ordemAsc ? Order.asc(ordenarPor) : Order.desc(ordenarPor));
        }
        setFetchJoin(crit, fetch);
        return (List<T>) crit.list();
    }

    /**
     * Obtém todos os objetos do tipo especificado
     * 
     * @param clazz
     *            classe dos objetos
     * @param ordenarPor
     *            campo de ordenação
     * @param ordemAsc
     *            se for ascendente ou descendente
     * 
     * @return lista de objetos
     */
    public <T extends BaseEntity> List<T> pesquisar(Class<T> clazz, String ordenarPor, Boolean ordemAsc) {
        return pesquisar(clazz, ordenarPor, ordemAsc, null);
    }

    /**
     * Obtém todos os objetos do tipo especificado
     * 
     * @param clazz
     *            classe dos objetos
     * 
     * @return lista de objetos
     */
    public <T extends BaseEntity> List<T> pesquisar(Class<T> clazz) {
        return pesquisar(clazz, null, null, null);
    }

    /**
     * Cadastra o objeto na base de dados
     * 
     * @param entidade
     */
    public <T extends BaseEntity> void cadastrar(T entidade, boolean flush) {
        getSession().persist(entidade);
        // Flushing here makes insert errors show up in this call instead of at commit.
        if (flush) {
            getSession().flush();
        }
    }

    /**
     * Altera o objeto em cache no banco
     * 
     * @param entidade
     */
    public <T extends BaseEntity> T alterar(T entidade, boolean flush) {
        // merge returns the managed instance and the argument stays detached, so callers must keep
        // using the returned object.
        T merged = (T) getSession().merge(entidade);
        if (flush) {
            getSession().flush();
        }
        return merged;
    }

    /**
     * Remove o objeto da base de dados
     * 
     * @param entidade
     */
    public <T extends BaseEntity> void remover(T entidade, boolean flush) {
        // Merging first attaches a detached instance, so delete acts on the managed copy.
        getSession().delete(getSession().merge(entidade));
        if (flush) {
            getSession().flush();
        }
    }
}
