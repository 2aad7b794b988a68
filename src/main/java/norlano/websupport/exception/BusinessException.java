package norlano.websupport.exception;

/**
 * Exceção de negócio: a mensagem é o texto mostrado ao usuário e não
 * recebe código de rastreamento.
 * 
 */
@SuppressWarnings("serial")
public class BusinessException extends BaseException {

    public BusinessException() {
        super();
    }

    public BusinessException(String message) {
        super(message);
    }

    public BusinessException(Throwable cause) {
        super(cause);
    }
}
