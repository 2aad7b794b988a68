/*
 * Authentication provider that accepts every request. It claims support for any token class and
 * answers each one with a new token for the fixed user "anônimo" with no authorities.
 */
package norlano.websupport.security;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.AuthorityUtils;

public class AnonymousAuthenticationProvider implements AuthenticationProvider {

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // The incoming token is never read. The three-argument constructor marks the result
        // authenticated.
        return new UsuarioAuthenticationToken("anônimo", "", AuthorityUtils.NO_AUTHORITIES);
    }

    @Override
    public boolean supports(Class<? extends Object> authentication) {
        return true;
    }
}
