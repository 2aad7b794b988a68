package norlano.websupport.exception;

import norlano.websupport.security.UsuarioDetails;

/**
 * Exceção gerada quando o usuário não possui autorização.
 * 
 */
@SuppressWarnings("serial")
public class NoAuthorityException extends BusinessException {

    /**
     * usuario is stored as given, including null, and getUsuario returns that same reference.
     */
    private UsuarioDetails usuario;

    /**
     * Cria {@code NoAuthorityException} com informações sobre
     * o usuário, que não tem acesso/direito para executar a operação.
     * 
     * @param usuario
     */
    public NoAuthorityException(UsuarioDetails usuario) {
        this.usuario = usuario;
    }

    /**
     * The message, if any, goes to BusinessException, while the user is kept apart for handlers to
     * inspect.
     */
    public NoAuthorityException(UsuarioDetails usuario, String message) {
        super(message);
        this.usuario = usuario;
    }

    public NoAuthorityException(UsuarioDetails usuario, Throwable cause) {
        super(cause);
        this.usuario = usuario;
    }

    /**
     * 
     * @return o usuário que não tem acesso/direito.
     */
    public UsuarioDetails getUsuario() {
        return this.usuario;
    }
}
