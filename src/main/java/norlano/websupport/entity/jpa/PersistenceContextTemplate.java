package norlano.websupport.entity.jpa;

import norlano.websupport.SpringContext;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Executa um código com um EntityManager da unidade "PU" aberto na thread atual, como o
 * OpenEntityManagerInViewFilter faz nas requisições. Para tarefas e inicializações fora de
 * requisição.
 * 
 */
public class PersistenceContextTemplate {

	/**
	 * Runs the runnable on the calling thread. When an EntityManager is already bound for the
	 * factory, that one is used and left open; otherwise a new one is bound for the duration and
	 * closed afterwards. Exceptions from the runnable pass through.
	 */
	public void execute(Runnable runnable) {
		EntityManagerFactory emf = EntityManagerFactoryUtils.findEntityManagerFactory(SpringContext.getContext(), "PU");
		if (TransactionSynchronizationManager.hasResource(emf)) {
			runnable.run();
			return;
		}

		EntityManager em = emf.createEntityManager();
		TransactionSynchronizationManager.bindResource(emf, new EntityManagerHolder(em));
		try {
			runnable.run();
		} finally {
			TransactionSynchronizationManager.unbindResource(emf);
			EntityManagerFactoryUtils.closeEntityManager(em);
		}
	}

}
