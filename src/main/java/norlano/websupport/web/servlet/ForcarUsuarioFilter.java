/*
 * Lets a request choose the authenticated user through the forcarUsuario parameter, but only in
 * development, homologation, test or training environments. Anywhere else, a non-empty parameter
 * makes the filter throw BusinessException before the chain runs. When allowed, the named user is
 * authenticated without a password and placed in a new security context, which then holds for the
 * rest of the chain.
 */
package norlano.websupport.web.servlet;

import norlano.websupport.Configuracao;
import norlano.websupport.SpringContext;
import norlano.websupport.exception.BusinessException;
import norlano.websupport.security.UsuarioAuthenticationToken;

import com.google.common.base.Strings;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class ForcarUsuarioFilter implements Filter {
	protected final Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * Must be injected before any request carries forcarUsuario, since doFilter calls it directly.
	 */
	private AuthenticationManager authManager;
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		//Aplicar o forçar usuário, nos ambientes de desenvolvimento, homologação, teste e treinamento
		Configuracao config = SpringContext.get(Configuracao.class);
		String forcarUsuario = null;
		// An empty parameter counts as absent, so ?forcarUsuario= does nothing in any environment.
		if (!Strings.isNullOrEmpty(request.getParameter("forcarUsuario"))) {
			if ( !(config.isDesenvolvimento() || config.isHomologacao() || config.isTeste() || config.isTreinamento())) {
				// Thrown before the chain runs, and before any change to the authentication.
				throw new BusinessException("O parâmetro 'forcarUsuario' não é permitido neste ambiente.");
			}
			forcarUsuario = request.getParameter("forcarUsuario");
		}

		
		if (forcarUsuario != null) {
			log.info("Forçando autenticação de usuário '"+ forcarUsuario +"'...");
			UsuarioAuthenticationToken token = new UsuarioAuthenticationToken(forcarUsuario, "");
			token.setValidarSenha(false);
			Authentication returnToken = authManager.authenticate(token);
			
			// Clearing first yields a new context object, so the forced user replaces whatever
			// user the request had.
			SecurityContextHolder.clearContext();
			SecurityContextHolder.getContext().setAuthentication(returnToken);
		}
		
		chain.doFilter(request, response);
	}
	
	@Override
	public void destroy() {
	}

	public AuthenticationManager getAuthManager() {
		return authManager;
	}

	public void setAuthManager(AuthenticationManager authManager) {
		this.authManager = authManager;
	}
	
}
