package norlano.websupport.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import org.hibernate.PessimisticLockException;
import org.hibernate.exception.LockAcquisitionException;
import org.junit.Test;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class TransactionDeadlockTemplateTest extends TxTestBase {

    /** Falha na primeira tentativa com a exceção dada e grava as tentativas, cada uma em transação. */
    private static class FalhaUmaVez implements Runnable {
        final RuntimeException erro;
        final AtomicInteger tentativas = new AtomicInteger();

        FalhaUmaVez(RuntimeException erro) {
            this.erro = erro;
        }

        @Override
        public void run() {
            assertTrue(TransactionSynchronizationManager.isActualTransactionActive());
            if (tentativas.incrementAndGet() == 1) {
                throw erro;
            }
        }
    }

    @Test
    public void repeteNasExcecoesDeLock() {
        RuntimeException[] erros = {
                new CannotAcquireLockException("deadlock"),
                new LockAcquisitionException("deadlock", new SQLException()),
                new PessimisticLockException("lock", new SQLException(), "update") };
        for (RuntimeException erro : erros) {
            FalhaUmaVez r = new FalhaUmaVez(erro);
            TransactionDeadlockTemplate.run(r);
            assertEquals(erro.getClass().getName(), 2, r.tentativas.get());
        }
    }

    @Test
    public void outraExcecaoSaiNaPrimeiraTentativa() {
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

}
