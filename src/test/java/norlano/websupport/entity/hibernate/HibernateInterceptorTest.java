/*
 * Checks that a flush is refused with an IllegalStateException carrying a fixed message in two
 * cases. The first case is a Spring transaction marked read-only, using the shared, injected em.
 * The second is an EntityManager made directly from emf whose transaction was begun by hand
 * instead of through the Spring transaction manager. Spring injects all three fields through
 * @PersistenceContext, @PersistenceUnit and @Autowired.
 */
package norlano.websupport.entity.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import norlano.websupport.entity.TxTestBase;
import norlano.websupport.entity.txtest.TxPai;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class HibernateInterceptorTest extends TxTestBase {

    @javax.persistence.PersistenceContext(unitName = "PU")
    private EntityManager em;

    @PersistenceUnit(unitName = "PU")
    private EntityManagerFactory emf;

    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Only the id is set, since TxPai has no other field.
     */
    private static TxPai pai(int id) {
        TxPai pai = new TxPai();
        pai.id = id;
        return pai;
    }

    @Test
    public void recusaFlushEmTransacaoSomenteLeitura() {
        TransactionTemplate tt = new TransactionTemplate(transactionManager);
        // With readOnly set, the flush inside the callback must throw. Reaching fail() means the
        // write went through.
        tt.setReadOnly(true);
        try {
            tt.execute(new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(TransactionStatus status) {
                    em.persist(pai(20));
                    em.flush();
                }
            });
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Transação de somente leitura", e.getMessage());
        }
    }

    @Test
    public void recusaFlushForaDeTransacaoDoSpring() {
        // This EntityManager comes straight from the factory and is not bound to the
        // Spring-managed transaction, so begin() opens a plain JPA transaction.
        EntityManager proprio = emf.createEntityManager();
        try {
            proprio.getTransaction().begin();
            proprio.persist(pai(21));
            proprio.flush();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Não há transação ativa. Use @Transaction ou faça 'begin'.", e.getMessage());
        } finally {
            // Nothing else owns this transaction or EntityManager, so they are rolled back and
            // closed here whether or not the flush threw.
            proprio.getTransaction().rollback();
            proprio.close();
        }
    }

}
