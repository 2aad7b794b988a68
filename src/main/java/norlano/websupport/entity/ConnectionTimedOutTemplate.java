package norlano.websupport.entity;

import norlano.websupport.SpringContext;
import norlano.websupport.exception.ExceptionHelper;

import java.net.SocketTimeoutException;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Utilitário para re-processamento de ações em caso de erro de 
 * Socket Connection Timed Out.
 * Cada tentativa é executada em uma nova transação.
 */

public class ConnectionTimedOutTemplate {

	protected static final Logger log = LoggerFactory.getLogger(ConnectionTimedOutTemplate.class);
	
	private static int MAX_TENTATIVAS = 5;
	
	/**
	 * Runs the runnable up to MAX_TENTATIVAS times, each in its own REQUIRES_NEW transaction that
	 * suspends any caller transaction. A timed-out attempt is rolled back on its own, so the
	 * runnable must be safe to repeat.
	 */
	public static void run(final Runnable runnable) {
		int iteracao = 1;		
		while (iteracao <= MAX_TENTATIVAS) {
			try {
				PlatformTransactionManager transactionManager = SpringContext.get(PlatformTransactionManager.class);
				org.springframework.transaction.support.TransactionTemplate transactionTemplate = new org.springframework.transaction.support.TransactionTemplate(transactionManager);
				transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
				transactionTemplate.execute(new TransactionCallbackWithoutResult() {
				    protected void doInTransactionWithoutResult(TransactionStatus status) {
				    	runnable.run();	
					}
				});				
				break;
			}
			catch (Exception ex) {
				// A timeout is recognised by the root cause type or by its message text. Any other
				// exception, and a timeout on the last attempt, leaves the loop at once.
				Throwable raiz = ExceptionHelper.getCausaRaiz(ex);
				String raizStr = raiz.toString();
				if (iteracao < MAX_TENTATIVAS && (raiz instanceof SocketTimeoutException || 
					raizStr.contains("Connection timed out") ||
					raizStr.contains("Read timed out"))) {
					logRetry(ex, iteracao);
					iteracao++;
					// Wait is 2000 * (iteracao-2)^2 ms: 0 before the second attempt, then 2 s, 8 s
					// and 18 s. An interrupted sleep is ignored.
					if (iteracao >= 2) {
						try {
							// espera crescente entre as tentativas
							Thread.sleep((long) (2000 * Math.pow(iteracao-2, 2)));
						}
						catch (Exception e) {}
					}
				}
				else {
					// This precise rethrow compiles because the try body throws only unchecked
					// exceptions.
					throw ex;
				}
			}
		}
		
	}

	/**
	 * Receives the current attempt number, so the first timeout logs 'Retrying 1/5'. The URI is
	 * added only when a servlet request is bound to the thread.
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
		log.warn("Connection timed out. " + uri + "Retrying " + tentativa + "/" + MAX_TENTATIVAS + "...", e);
	}
}
