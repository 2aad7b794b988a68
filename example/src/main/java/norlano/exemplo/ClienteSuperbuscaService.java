/*
 * Superbusca over Cliente. gerarLuceneQuery builds the Lucene query for one sub-expression as a
 * keyword match on nome and cidade. As a SmartInitializingSingleton, the bean gets
 * afterSingletonsInstantiated from Spring once all singletons exist, and it rebuilds the Cliente
 * index then.
 */
package norlano.exemplo;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;

import org.apache.lucene.search.Query;
import org.hibernate.search.jpa.Search;
import org.hibernate.search.query.dsl.QueryBuilder;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.stereotype.Service;

import norlano.websupport.service.superbusca.BaseSuperbuscaService;

/**
 * Superbusca de clientes por nome e cidade. Os clientes vêm do script SQL, por isso o índice
 * (hibernate.search.default.indexBase) é refeito a cada subida.
 */
@SuppressWarnings("serial")
@Service
public class ClienteSuperbuscaService extends BaseSuperbuscaService<Cliente> implements SmartInitializingSingleton {

	@PersistenceUnit(unitName = "PU")
	private transient EntityManagerFactory emf;

	@Override
	public Class<?> getTipoEntidade() {
		return Cliente.class;
	}

	@Override
	protected Query gerarLuceneQuery(QueryBuilder qb, String subexpressao) {
		// A keyword query runs the input through each field's analyzer, so the phonetic form of
		// the search text is compared with the indexed phonetic form.
		return qb.keyword().onFields("nome", "cidade").matching(subexpressao).createQuery();
	}

	@Override
	public void afterSingletonsInstantiated() {
		// A separate EntityManager is opened only for mass indexing, and the finally block closes
		// it even when indexing fails.
		EntityManager em = emf.createEntityManager();
		try {
			// startAndWait blocks the startup thread until the whole Cliente index has been
			// rebuilt.
			Search.getFullTextEntityManager(em).createIndexer(Cliente.class).startAndWait();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so code further up still sees the interruption. The
			// index is then left incomplete.
			Thread.currentThread().interrupt();
		} finally {
			em.close();
		}
	}
}
