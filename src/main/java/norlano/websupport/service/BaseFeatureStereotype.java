package norlano.websupport.service;

import norlano.websupport.entity.BaseEntity;
import norlano.websupport.entity.PersistenceContext;

import java.io.Serializable;
import java.util.List;

import javax.inject.Inject;

import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.SQLQuery;

/**
 * Operações CRUD para as entidades.<br>
 * As operações devem ser realizadas em transações explicitamente.
 */
abstract class BaseFeatureStereotype implements Serializable {

	/**
	 * transient, so it is not part of the serialized state. After Java deserialization it is null
	 * until injected again, and every method below depends on it.
	 */
	@Inject
	private transient PersistenceContext persistence;
	
	/**
	 * Executa operação flush na sessão, enviando as operações pendentes na sessão para o banco de dados.
	 */
	protected void sincronizarSessao() {
		persistence.sincronizarSessao();
	}

	/**
	 * Limpa a sessão. Entidades que estiverem na sessão, ou seja, que tenham sido consultadas, cadastradas ou alteradas,
	 * serão destacadas do contexto de persistência, e não serão atualizadas no banco de dados.
	 * @see #destacar(BaseEntity)
	 * @see #destacar(Class)
	 */
	protected void limparSessao() {
		persistence.limparSessao();
	}
	
	/**
	 * Destaca uma entidade do contexto de persistência (a sessão do hibernate). Entidades que estiverem na sessão,
	 * ou seja, que tenham sido consultadas, cadastradas ou alteradas, serão destacadas da sessão, e não serão atualizadas 
	 * no banco de dados.
	 */
	protected void destacar(BaseEntity entidade) {
		persistence.destacar(entidade);
	}

	/**
	 * Destaca todas entidades de um determinado tipo do contexto de persistência (a sessão do hibernate), quando 
	 * quiser refazer novas consultas e garantir que serão consultas novas realizadas dentro da transação 
	 * (com dados atualizados do banco de dados).
	 */
	protected void destacar(Class<? extends BaseEntity> tipoEntidade) {
		persistence.destacar(tipoEntidade);
	}

	/**
	 * Recarrega uma entidade que está na sessão do banco de dados para garantir o estado consistente dos dados.
	 */
	protected void reverter(BaseEntity entidade) {
		persistence.reverter(entidade);
	}

	/**
	 * Cria um criteria para pesquisar entidades dentro da sessão.
	 * 
	 * @see #pesquisar(Class)
	 */
	protected Criteria createCriteria(Class<? extends BaseEntity> clazz, String alias) {
		// The alias names the root entity in restrictions and orders added later, so property
		// paths must use it as their prefix.
		return persistence.createCriteria(clazz, alias);
	}
	
	/**
	 * Cria um criteria para pesquisar entidades dentro da sessão.
	 */
	protected Criteria createCriteria(Class<? extends BaseEntity> clazz) {
		return persistence.createCriteria(clazz);
	}
	
	/**
	 * Cria uma SQLQuery dentro da sessão.
	 */
	protected SQLQuery createSQLQuery(String queryString) {
		return persistence.createSQLQuery(queryString);
	}
	
	/**
	 * Faz fetch join em uma collection no critério.
	 */
	protected void setFetchJoin(Criteria crit, String fetch) {
		persistence.setFetchJoin(crit, fetch);
	}
	
	/**
	 * Cria uma referência para a entidade sem realizar consulta ao banco de dados.
	 */
	protected <T extends BaseEntity> T obterReferencia(Class<T> clazz, Serializable id) {
		// Unlike obterPorId, this returns whatever persistence.obterReferencia gives without
		// querying the database.
		return persistence.obterReferencia(clazz, id);
	}
	
	/**
	 * Obtém uma entidade pelo ID.<br>
	 * A consulta é realizada dentro da sessão, a partir da segunda consulta será executada do cache a menos que tenha sido alterada.<br>
	 * Para garantir um dado sempre atualizado, forçando a realização de uma query, sem usar o cache, seguir alguma das alternativas sugeridas:<br>
	 * <ul>
	 * <li>{@link #destacar(Class)} para destacar todas entidades da sessão, e chamar este método sucessivamente.</li>
	 * <li>{@link #destacar(BaseEntity)} para destacar uma entidade da sessão para garantir a atualização de uma entidade.</li>
	 * </ul>
	 * @param id Valor do ID.
	 * @param fetch As coleções e propriedades que deverão ser carregadas (conforme metodologia do Hibernate), separadas por espaço ou vírgula.
	 * Por exemplo, para carregar as propriedades "tipoContrato" e "dadosFixos", usar "tipoContrato, dadosFixos".
	 * @return Entidade encontrada, ou nulo se não houver entidade com o ID informado..
	 */
	protected <T extends BaseEntity> T obterPorId(Class<T> clazz, Serializable id, String fetch) {
		// All lookups and searches delegate to the injected PersistenceContext, so they share its
		// session and its first-level cache.
		return persistence.obterPorId(clazz, id, fetch);
	}

	/**
	 * Mesmo que {@link #obterPorId(Class, Serializable)} porém aplica o {@link LockOptions} informado. Utilizar este método em transações cujas operações 
	 * de leitura tenham probabilidade de causar inconsistência dos dados.
	 * @see #obterPorId(Class, Serializable)
	 * @see #obterPorId(Class, Serializable, String)
	 */
	protected <T extends BaseEntity> T obterPorId(Class<T> clazz, Serializable id, LockOptions lock) {
		// The lock is applied to the read itself. Use it when the transaction will write based on
		// the value read.
		return persistence.obterPorId(clazz, id, lock);
	}
	
	/**
	 * Obtém uma entidade pelo ID.<br>
	 * A consulta é realizada dentro da sessão, a partir da segunda consulta será executada do cache a menos que tenha sido alterada.
	 * @param id Valor do ID.
	 * @return Entidade encontrada, ou nulo se não houver entidade com o ID informado.
	 * @see #obterPorId(Class, Serializable, String)
	 * @see #pesquisar(Class)
	 */
	protected <T extends BaseEntity> T obterPorId(Class<T> clazz, Serializable id) {
		return persistence.obterPorId(clazz, id);
	}
	
	/**
	 * Pesquisa entidades dentro da sessão, ou seja, o objeto retornado já está no contexto de persistência, portanto dados que forem objetos 
	 * (na estrutura da entidade principal) automaticamente terão dados do banco de dados, é possível que sejam navegáveis conforme 
	 * definição do mapeamento.
	 * Dados que forem coleções da entidade principal não serão retornados a menos que sejam informados em <code>fetch</code>.
	 * @param ordenarPor propriedades da entidade que devem ser ordenadas.
	 * @param ordemAsc true para ordenação crescente (asc), false para decrescente (desc).
	 * @param fetch propriedades associativas que devem ser carregadas junto com a entidade principal (fetch join).
	 * @see #pesquisar(Class)
	 * @see #obterPorId(Class, Serializable, String)
	 */
	protected <T extends BaseEntity> List<T> pesquisar(Class<T> clazz, String ordenarPor, Boolean ordemAsc, String fetch) {
		return persistence.pesquisar(clazz, ordenarPor, ordemAsc, fetch);
	}

	/**
	 * Pesquisa entidades dentro da sessão, ou seja, o objeto retornado já está no contexto de persistência, portanto dados que forem objetos 
	 * (na estrutura da entidade principal) automaticamente terão dados do banco de dados, é possível que sejam navegáveis conforme 
	 * definição do mapeamento.
	 * @param ordenarPor propriedades da entidade que devem ser ordenadas.
	 * @param ordemAsc true para ordenação crescente (asc), false para decrescente (desc).
	 * @return Lista de entidades carregadas (sem as associações).
	 * @see #pesquisar(Class, String, Boolean, String)
	 * @see #obterPorId(Class, Serializable)
	 */
	protected <T extends BaseEntity> List<T> pesquisar(Class<T> clazz, String ordenarPor, Boolean ordemAsc) {
		return persistence.pesquisar(clazz, ordenarPor, ordemAsc);
	}

	/**
	 * Pesquisa entidades dentro da sessão, ou seja, o objeto retornado já está no contexto de persistência, portanto dados que forem objetos 
	 * (na estrutura da entidade principal) automaticamente terão dados do banco de dados, é possível que sejam navegáveis conforme 
	 * definição do mapeamento.
	 * @return Lista de entidades carregadas (sem as associações).
	 * @see #pesquisar(Class, String, Boolean, String)
	 * @see #obterPorId(Class, Serializable)
	 */
	protected <T extends BaseEntity> List<T> pesquisar(Class<T> clazz) {
		return persistence.pesquisar(clazz);
	}
}
