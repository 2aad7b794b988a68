package norlano.websupport.exception;

/**
 * Erro ao executar um Job/Batch. Essa exception
 * nao preenche o stack trace.
 * 
 */
@SuppressWarnings("serial")
public class BatchExecutionException extends BaseException {

    public BatchExecutionException() {
        super();
    }

    public BatchExecutionException(String message) {
        super(message);
    }

    public BatchExecutionException(Throwable cause) {
        super(cause);
    }
    
    /**
     * No stack trace is captured, so construction is cheap and getStackTrace returns an empty
     * array.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return null;
    }
}
