/*
 * Authenticates UsuarioAuthenticationToken requests by username only. It reads the name from the
 * incoming principal, loads the user's UsuarioDetails through the injected UserDetailsService, and
 * returns a new token carrying those details and authorities. The incoming password is never
 * compared here. The returned token has empty credentials and copies cs, cv, cookieSSO and
 * validarSenha from the request. setUserDetailsService must be called before the first
 * authenticate call.
 */
package norlano.websupport.security;

import norlano.websupport.exception.BusinessException;

import com.google.common.base.Strings;

import java.security.Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;

public class SimpleAuthenticationProvider implements AuthenticationProvider {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private UserDetailsService userDetailsService;

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        log.debug("Iniciando autenticação...");
        // The cast throws ClassCastException for any other token type. supports() keeps the
        // manager from routing such tokens here.
        UsuarioAuthenticationToken usuarioTokenRecebido = (UsuarioAuthenticationToken) authentication;
        UsuarioAuthenticationToken usuarioTokenRetorno = null;

        String username = null;
        if (usuarioTokenRecebido.getPrincipal() != null) {
            // A principal that is not a String must implement java.security.Principal, or this
            // cast fails.
            username = (usuarioTokenRecebido.getPrincipal() instanceof String) ? (String) usuarioTokenRecebido.getPrincipal() : ((Principal) usuarioTokenRecebido.getPrincipal()).getName();
        }

        // Both a null principal and an empty name end here with a BusinessException.
        if (Strings.isNullOrEmpty(username)) {
            throw new BusinessException("Usuário não informado");
        }

        log.debug("Carregando as permissões do usuário " + username + "...");
        UsuarioDetails details = null;
        UserDetails sd = userDetailsService.loadUserByUsername(username);
        // The instanceof test also rejects a null result from the service.
        if (sd instanceof UsuarioDetails) {
            details = (UsuarioDetails) sd;
        } else {
            throw new RuntimeException("O userDetails deve ser do tipo UsuarioDetails");
        }
        // The three-argument constructor marks the token authenticated with the loaded
        // authorities.
        usuarioTokenRetorno = new UsuarioAuthenticationToken(usuarioTokenRecebido.getPrincipal(), "", details.getAuthorities());
        usuarioTokenRetorno.setDetails(details);
        // sessaoSSO and criarSessao are not copied, so the returned token keeps their defaults.
        usuarioTokenRetorno.setCs(usuarioTokenRecebido.getCs());
        usuarioTokenRetorno.setCv(usuarioTokenRecebido.getCv());
        usuarioTokenRetorno.setCookieSSO(usuarioTokenRecebido.getCookieSSO());
        usuarioTokenRetorno.setValidarSenha(usuarioTokenRecebido.isValidarSenha());

        return usuarioTokenRetorno;
    }

    @Override
    public boolean supports(Class<? extends Object> authentication) {
        return UsuarioAuthenticationToken.class.isAssignableFrom(authentication);
    }

    public void setUserDetailsService(UserDetailsService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }
}
