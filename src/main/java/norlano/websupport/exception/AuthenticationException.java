package norlano.websupport.exception;

/**
 * Exceção a ser gerada na ocorrencia de erro de autenticacao
 * 
 */
@SuppressWarnings("serial")
public class AuthenticationException extends BaseException {

    /**
     * Only a cause-wrapping constructor exists, so every instance carries the underlying error.
     */
    public AuthenticationException(Throwable cause) {
        super(cause);
    }

}
