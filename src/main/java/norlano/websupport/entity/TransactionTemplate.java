package norlano.websupport.entity;

import norlano.websupport.SpringContext;
import norlano.websupport.security.SecurityContext;

import java.util.concurrent.atomic.AtomicReference;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

/**
 * Executa em thread separada, com transação, aguardando o término. Em caso de
 * RuntimeException, é feito rollback e a exceção é relançada.
 * 
 * 
 */
public class TransactionTemplate {

    public static void executarEmThreadSeparada(Runnable runnable) {
        executarEmThreadSeparada(null, false, runnable);
    }

    /**
     * The work runs on a new thread, so no transaction bound to the caller's thread applies to it.
     * The caller blocks until the thread ends.
     */
    public static void executarEmThreadSeparada(final String usuario, final boolean forcarRollback, final Runnable runnable) {
        // Exceptions do not cross threads, so the worker stores the RuntimeException of the
        // runnable, the commit or the authentication here for the caller to rethrow after join.
        final AtomicReference<RuntimeException> exceptionRef = new AtomicReference<RuntimeException>();

        // executa em thread separada
        Thread t = new Thread(new Runnable() {

      @Override
            public void run() {
                try {
                    // se usuario foi definido, faz autenticaçao de admin
                    if (usuario != null) {
                        SecurityContext.autenticarComoAdmin(usuario);
                    }
                    final PlatformTransactionManager transactionManager = SpringContext.get(PlatformTransactionManager.class);
                    org.springframework.transaction.support.TransactionTemplate tt = new org.springframework.transaction.support.TransactionTemplate(transactionManager);
                    tt.execute(new TransactionCallbackWithoutResult() {

                        @Override
                        protected void doInTransactionWithoutResult(TransactionStatus status) {
                            if (forcarRollback) {
                                // This is marked before running, so all work is rolled back at the
                                // end even when the runnable succeeds.
                                status.setRollbackOnly();
                            }
                            try {
                                runnable.run();
                            } catch (RuntimeException e) {
                                exceptionRef.set(e);
                                // The exception is rethrown so the Spring template rolls the
                                // transaction back.
                                throw e;
                            }
                        }
                    });
                } catch (RuntimeException e) {
                    exceptionRef.set(e);
                } finally {
                    // Authentication is cleared only when it was set, and also when the work
                    // failed.
                    if (usuario != null) {
                    SecurityContext.limparAutenticacao();
                    }
                }
            }
        });
        t.start();
        try {
            t.join(); // continua quando a thread terminar
        } catch (InterruptedException e) {
            // If the caller is interrupted while waiting, the worker is interrupted too. The
            // caller then gets a RuntimeException without waiting for the worker to stop.
            t.interrupt();
            throw new RuntimeException(e);
        }

        if (exceptionRef.get() != null) {
            throw exceptionRef.get();
        }
    }

}
