package norlano.websupport.security;

import java.util.Collection;

import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * Concede qualquer acesso a quem tem a permissão <code>SUPERUSER</code>: o usuário
 * <code>_admin</code>, com que rodam o REST, as tarefas batch ({@link SecurityContext#autenticarComoAdmin(String)})
 * e a sessão web quando app.loginInterativo é false. Nos outros casos, se abstém.
 */
public class SuperUserVoter implements AccessDecisionVoter<Object> {

	public static final String SUPERUSER = "SUPERUSER";

	@Override
	public boolean supports(ConfigAttribute attribute) {
		return true;
	}

	@Override
	public boolean supports(Class<?> clazz) {
		return true;
	}

	@Override
	public int vote(Authentication authentication, Object object, Collection<ConfigAttribute> attributes) {
		if (authentication != null) {
			for (GrantedAuthority ga : authentication.getAuthorities()) {
				if (SUPERUSER.equals(ga.getAuthority())) {
					return ACCESS_GRANTED;
				}
			}
		}
		return ACCESS_ABSTAIN;
	}
}
