/*
 * Checks that TransactionDeadlockTemplate retries lock failures once and lets other errors
 * through. FalhaUmaVez fails once, then succeeds, and also asserts that each attempt runs in an
 * active transaction.
 */
package norlano.websupport.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.hibernate.PessimisticLockException;
import org.hibernate.exception.LockAcquisitionException;
import org.junit.Test;
import org.springframework.dao.CannotAcquireLockException;

public class TransactionDeadlockTemplateTest extends TxTestBase {

    @Test
    public void repeteNasExcecoesDeLock() {
        // Covers Spring's CannotAcquireLockException and Hibernate's LockAcquisitionException and
        // PessimisticLockException.
        RuntimeException[] erros = {
                new CannotAcquireLockException("deadlock"),
                new LockAcquisitionException("deadlock", new SQLException()),
                new PessimisticLockException("lock", new SQLException(), "update") };
        for (RuntimeException erro : erros) {
            FalhaUmaVez r = new FalhaUmaVez(erro);
            TransactionDeadlockTemplate.run(r);
            // The class name labels which exception type failed the count.
            assertEquals(erro.getClass().getName(), 2, r.tentativas.get());
        }
    }

    @Test
    public void outraExcecaoSaiNaPrimeiraTentativa() {
        // Not a lock failure, so no retry: one attempt and the same instance rethrown.
        IllegalStateException erro = new IllegalStateException();
        FalhaUmaVez r = new FalhaUmaVez(erro);
        try {
            TransactionDeadlockTemplate.run(r);
            fail();
        } catch (IllegalStateException e) {
            assertSame(erro, e);
        }
        assertEquals(1, r.tentativas.get());
    }

    @Test
    public void relancaAFalhaDaUltimaTentativa() throws Exception {
        // With MAX_TENTATIVAS cut to 2, a lock failure on every attempt must surface as the last
        // one thrown.
        relancaAFalhaDaUltimaTentativa(TransactionDeadlockTemplate.class, TransactionDeadlockTemplate::run, new CannotAcquireLockException("deadlock"));
    }

}
