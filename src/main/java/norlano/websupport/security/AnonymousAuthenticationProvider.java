package norlano.websupport.security;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.AuthorityUtils;

public class AnonymousAuthenticationProvider implements AuthenticationProvider {

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        UsuarioAuthenticationToken usuarioTokenRetorno = new UsuarioAuthenticationToken("anônimo", "", AuthorityUtils.NO_AUTHORITIES);
        return usuarioTokenRetorno;
    }

    @Override
    public boolean supports(Class<? extends Object> authentication) {
        return true;
    }
}
