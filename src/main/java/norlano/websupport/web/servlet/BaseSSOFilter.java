/*
 * Decides, for each request, how the user gets authenticated before the rest of the chain runs. A
 * request whose URI matches the configured ignore text passes straight through. Otherwise, when
 * interactive login is on, an existing authentication is dropped first if the request no longer
 * sends its SSO cookie value. The request is then routed to one of four flows: JSF ajax
 * (expired-session redirect), REST (per-call admin user), the subclass's SSO flow, or local (admin
 * session). authManager and the ignore text come in through setters and must be set before the
 * first request.
 */
package norlano.websupport.web.servlet;

import norlano.websupport.Configuracao;
import norlano.websupport.SpringContext;
import norlano.websupport.security.SecurityContext;
import norlano.websupport.security.UsuarioAuthenticationToken;
import norlano.websupport.util.RequestUtil;

import com.google.common.base.Strings;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public abstract class BaseSSOFilter implements Filter {
	protected final Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * Used by the REST and local flows to authenticate the admin token, and shared with
	 * subclasses.
	 */
	protected AuthenticationManager authManager;
	
	/**
	 * Raw text from setIgnoreIfUriMatches; it is placed between .* wildcards as a regex, so any
	 * regex metacharacters in it keep their meaning.
	 */
	private String ignoreIfUriMatches;
	/**
	 * Compiled lazily on the first request and never rebuilt, so calling setIgnoreIfUriMatches
	 * after a request has passed has no effect.
	 */
	private Pattern ignoreIfUriMatchesPattern;
	
	/**
	 * Nothing
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}
	
	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		String uri = request.getRequestURI();
		
		log.debug("RequestURI: " + uri);
		if (ignoreIfUriMatchesPattern == null) {
			ignoreIfUriMatchesPattern = Pattern.compile(".*"+ignoreIfUriMatches+".*");
		}
		// A null URI skips the ignore check and continues to the flows below.
		if (uri != null && ignoreIfUriMatchesPattern.matcher(uri).matches()) {
			chain.doFilter(req, res);
			return;
		}
		
		// Runs before routing so that every flow below sees an authentication that has already
		// been cleared when its SSO cookie no longer matches.
		if (SpringContext.get(Configuracao.class).getBoolean("app.loginInterativo")) {
			validarCookieSSO(request);
		}

		// Ajax is detected by the JSF Faces-Request header, matched case-insensitively, and takes
		// precedence over the REST and SSO checks.
		if (request.getHeader("Faces-Request") != null  &&  request.getHeader("Faces-Request").toLowerCase().contains("ajax")) {
			executarFluxoAjax(request, response, chain);
		}
		else if (uri.contains("/app/rest/")) {
			executarFluxoRest(request, response, chain);
		}
		else if (SpringContext.get(Configuracao.class).getBoolean("app.loginInterativo")) {
			executarFluxoSSO(request, response, chain);
		}
		else {
			executarFluxoLocal(request, response, chain);
		}
	}
	
	/**
	 * Clears the security context when the current UsuarioAuthenticationToken holds an SSO cookie
	 * value but the request has no JSEGURANCAID cookie with exactly that value. Unauthenticated
	 * requests, other token types and tokens with no cookie value are left untouched.
	 */
	private void validarCookieSSO(HttpServletRequest request) {
		if (SecurityContext.isAuthenticated()) {
			String valorCookieSSO = null;
			if (SecurityContext.getAuthentication() instanceof UsuarioAuthenticationToken) {
				valorCookieSSO = ((UsuarioAuthenticationToken)SecurityContext.getAuthentication()).getCookieSSO();
			}

			if (Strings.isNullOrEmpty(valorCookieSSO)) {
				return;
			}
	
			boolean cookieOk = false;
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for(Cookie c : cookies) {
					// Both name and value must match, so a JSEGURANCAID cookie carrying a
					// different value counts as missing.
					if ("JSEGURANCAID".equals(c.getName())  &&  valorCookieSSO.equals(c.getValue())) {
						cookieOk = true;
						break;
					}
				}
			}
	
			if (!cookieOk) {
				// After clearing, the request looks unauthenticated, so the chosen flow treats it
				// like a new or expired login.
				SecurityContextHolder.clearContext();
			}
		}

		//Para outros casos, ignorar pois não deve ser checado
	}

	private void executarFluxoAjax(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Se não está autenticado o faces.js não reconhece que a sessão tá expirada, entao eh  preciso retornar um html com o xml no formato que ele reconhece
		
		if (!SecurityContext.isAuthenticated()) {
			String redirect = RequestUtil.getHome(request);
			log.debug("Sessão expirada. Redirecionando para "+redirect);
			
			// The two write steps each have their own catch, so a failure to reset the buffer is
			// logged as E1 and the XML body is still attempted.
			try {
				response.resetBuffer();
				response.addHeader("X-Expired-Session", "true");
			}
			catch(Exception e) {
				log.error("Erro ao fazer redirect ajax de sessão expirada (E1)", e);
			}

			try {
				response.setCharacterEncoding("UTF-8");
				response.setContentType("text/xml");
				// The body is a partial-response holding a redirect element; the URL is
				// XML-escaped so a character such as & in the home URL keeps the document well
				// formed.
				response.getWriter()
					.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
					.printf("<partial-response>")
					.printf("<redirect url=\"%s\"></redirect>", StringEscapeUtils.escapeXml(redirect))
					.printf("</partial-response>");
				
				// Flushing commits the response, so nothing written afterwards can change its
				// status or headers.
				response.flushBuffer();
			}
			catch(Exception e) {
				log.error("Erro ao fazer redirect ajax de sessão expirada (E2)", e);
			}
			
			// The chain is not called, so no page logic runs for an expired ajax session.
			return;
		}
		
		chain.doFilter(request, response);
	}

	private void executarFluxoRest(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Uma sessão web autenticada leva o seu usuário ao REST e continua como está
		if (SecurityContext.isAuthenticated()) {
			chain.doFilter(request, response);
			return;
		}
		// Com login interativo, o REST só roda para quem passou pelo SSO
		if (SpringContext.get(Configuracao.class).getBoolean("app.loginInterativo")) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		// Saved so the thread's original context can be put back after the call, leaving no admin
		// authentication on the thread.
		org.springframework.security.core.context.SecurityContext contextoAnterior = SecurityContextHolder.getContext();
		String usuario = "_admin";

		log.info("Autenticando rest como administrador '"+usuario+"'...");
		UsuarioAuthenticationToken token = new UsuarioAuthenticationToken(usuario, "");
		// Unlike the local flow, this token also calls setCriarSessao(false).
		token.setValidarSenha(false);
		token.setCriarSessao(false);
		Authentication returnToken = authManager.authenticate(token);
		
		// Clearing before setting gives the request a new context object instead of changing the
		// one held in contextoAnterior, which is restored afterwards.
		SecurityContextHolder.clearContext();
		SecurityContextHolder.getContext().setAuthentication(returnToken);
		
		try {
			chain.doFilter(request, response);
		}
		finally {
			// Runs even when the chain throws, so the admin authentication never outlives this
			// call.
			SecurityContextHolder.clearContext();
			SecurityContextHolder.setContext(contextoAnterior);

			try {
				// Any session that exists after the REST call is invalidated, so the admin login
				// is not kept in it; failures to invalidate are ignored.
				HttpSession sessao = request.getSession(false);
				if (sessao != null) {
					sessao.invalidate();
				}
			} catch (Exception e) {
				// Ignorar...
			}
		}
	}
	
	/**
	 * Without interactive login, an unauthenticated web request is logged in as the admin user
	 * with no password check; unlike the REST flow, the context is left in place after the chain.
	 */
	private void executarFluxoLocal(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (!SecurityContext.isAuthenticated()) {
			String usuario = "_admin";

			log.info("Autenticando sessão web como administrador '"+usuario+"'...");
			UsuarioAuthenticationToken token = new UsuarioAuthenticationToken(usuario, "");
			token.setValidarSenha(false);
			Authentication returnToken = authManager.authenticate(token);
			
			SecurityContextHolder.clearContext();
			SecurityContextHolder.getContext().setAuthentication(returnToken);
		}
		
		chain.doFilter(request, response);
	}
	
	/**
	 * Realizar a filtragem ressaltado a presença de um token de autenticação SSO, preservando o usuário autenticado nas chamadas seguintes
	 * 
	 * @param req Request original
	 * @param res Response original
	 * @param chain Cadeia de filtros
	 */
	public abstract void executarFluxoSSO(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException;
	
	/**
	 * Nao faz nada
	 */
	@Override
	public void destroy() {
	}
	
	/**
	 * Must be set before any request reaches the REST or local flow, because both call authManager
	 * directly.
	 */
	public void setAuthManager(AuthenticationManager authManager) {
		this.authManager = authManager;
	}
	
	/**
	 * Read only when the pattern is first compiled; see ignoreIfUriMatchesPattern.
	 */
	public void setIgnoreIfUriMatches(String ignore) {
		this.ignoreIfUriMatches = ignore;
	}
	
}
