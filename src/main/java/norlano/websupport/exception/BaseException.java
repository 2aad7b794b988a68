package norlano.websupport.exception;

/**
 * Base das exceções da aplicação. É não verificada, assim como suas subclasses.
 * 
 */
@SuppressWarnings("serial")
public class BaseException extends RuntimeException {

    public BaseException() {
        super();
    }

    public BaseException(String message) {
        super(message);
    }

    public BaseException(Throwable cause) {
        super(cause);
    }
}
