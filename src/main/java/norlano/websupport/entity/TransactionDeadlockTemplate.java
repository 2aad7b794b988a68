package norlano.websupport.entity;

import norlano.websupport.SpringContext;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.PessimisticLockException;
import org.hibernate.exception.LockAcquisitionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.ConcurrencyFailureException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Executa um {@link Runnable} encapsulado por transação.
 * Em caso de deadlock, tenta executar até 5x.
 * 
 */
public class TransactionDeadlockTemplate {

    protected static final Logger log = LoggerFactory.getLogger(TransactionDeadlockTemplate.class);
    private static int MAX_TENTATIVAS = 5;

    /**
     * Only the three lock-related exceptions are retried. Any other exception leaves at once,
     * without another attempt, and so does a lock exception on the last attempt.
     */
    public static void run(final Runnable runnable) {
        int iteracao = 1;
        while (iteracao <= MAX_TENTATIVAS) {
            try {
                final PlatformTransactionManager transactionManager = SpringContext.get(PlatformTransactionManager.class);
                org.springframework.transaction.support.TransactionTemplate tt = new org.springframework.transaction.support.TransactionTemplate(transactionManager);
                // REQUIRES_NEW gives each attempt its own transaction and suspends any caller
                // transaction, so a rolled-back attempt does not mark the caller's transaction
                // rollback-only.
                tt.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
                tt.execute(new TransactionCallbackWithoutResult() {

            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                runnable.run();
            }
        });
                return;
            } catch (ConcurrencyFailureException e) {
                // The counter rises after logging, so the log shows the attempt that just failed,
                // from 1 to MAX_TENTATIVAS - 1.
                if (iteracao == MAX_TENTATIVAS) throw e;
                logRetry(e, iteracao++);
            } catch (LockAcquisitionException e) {
                if (iteracao == MAX_TENTATIVAS) throw e;
                logRetry(e, iteracao++);
            } catch (PessimisticLockException e) {
                if (iteracao == MAX_TENTATIVAS) throw e;
                logRetry(e, iteracao++);
            }

            // se não foi sucesso, aplica fator de tempo de espera e tenta de novo
            // podemos executar sem esperar na primeira iteraçao
            if (iteracao >= 2) {
                // An interrupted sleep is swallowed and clears the thread's interrupt flag. The
                // loop then simply retries sooner.
                try {
                    // 0, 2, 8 e 18 segundos
                    Thread.sleep((long) (2000 * Math.pow(iteracao - 2, 2)));
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * tentativa receives the number of the attempt that failed. The request URI is added
     * only when this runs on a thread bound to a web request.
     */
    private static void logRetry(Exception e, int tentativa) {
        String uri = "";
        ServletRequestAttributes attr = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (attr != null) {
            HttpServletRequest req = attr.getRequest();
            if (req != null) {
                uri = "URI: " + req.getRequestURI() + ". ";
            }
        }
        log.warn("Deadlock. " + uri + "Retrying " + tentativa + "/" + MAX_TENTATIVAS + "...", e);
    }

}
