package norlano.websupport.entity.hibernate;

import java.util.Iterator;

import org.hibernate.EmptyInterceptor;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Antes de cada flush do Hibernate, confere se existe transaçao ativa e se
 * ela não é somente de leitura; caso contrário, lança exceção.
 * 
 */
public class HibernateInterceptor extends EmptyInterceptor {

    /**
     * This runs before Hibernate writes any SQL, so a flush outside a transaction or inside a
     * read-only one fails without touching the database.
     */
    @Override
    public void preFlush(Iterator entities) {
        if (!TransactionSynchronizationManager.isActualTransactionActive()) {
            throw new IllegalStateException("Não há transação ativa. "
                    + "Use @Transaction ou faça 'begin'.");
        }

        if (TransactionSynchronizationManager.isCurrentTransactionReadOnly()) {
            throw new IllegalStateException("Transação de somente leitura");
        }
    }

}
