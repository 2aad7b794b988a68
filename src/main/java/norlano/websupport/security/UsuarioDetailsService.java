/*
 * Chooses a concrete user-details backend from the app.modoAcessoSeguranca setting on first use,
 * then forwards each lookup to it and casts the result to UsuarioDetails.
 */
package norlano.websupport.security;

import norlano.websupport.Configuracao;
import norlano.websupport.SpringContext;

import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Implementação de UserService.
 *
 */
public class UsuarioDetailsService implements UserDetailsService {

    private UserDetailsService delegatedService;

    @Override
    public UsuarioDetails loadUserByUsername(String username) {
        // Throws ClassCastException if the backend returns some other UserDetails type.
        return (UsuarioDetails) getDelegatedService().loadUserByUsername(username);
    }

    private UserDetailsService getDelegatedService() {
        // The backend is chosen once and cached, so later changes to the setting are not seen.
        if (delegatedService == null) {
            Configuracao config = SpringContext.get(Configuracao.class);
            String modo = config.get("app.modoAcessoSeguranca");
            // An unset mode falls back to the local backend, the same as 'local'.
            if (modo == null) {
                delegatedService = new UsuarioDetailsServiceLocal();
            } else if ("ws".equals(modo) || "ds".equals(modo) || "jndi".equals(modo) || "local".equals(modo)) {
                // 'ds' and 'jndi' share the JDBC backend.
                if ("ds".equals(modo) || "jndi".equals(modo)) {
                    delegatedService = new UsuarioDetailsServiceJDBC();
                } else if ("ws".equals(modo)) {
                    delegatedService = new UsuarioDetailsServiceWS();
                } else {
                    delegatedService = new UsuarioDetailsServiceLocal();
                }
            } else {
                // For any other value nothing is cached, so every lookup fails here the same way.
                throw new IllegalStateException("A configuração 'app.modoAcessoSeguranca' deve ser 'ds', 'ws', 'jndi' ou 'local'");
            }
        }
        return delegatedService;
    }

}
