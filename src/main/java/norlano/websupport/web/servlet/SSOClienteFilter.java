/*
 * Runs the client side of single sign-on for each request. When a cv parameter is present, the
 * link is looked up through the app.restSeguranca REST service, rejected if it has an error, no
 * user, or is more than two hours old, then consumed; after that the web session is authenticated
 * as the linked user if it is not already that user. When there is no cv and the session is not
 * authenticated, it creates a new random cv and redirects to app.urlAutenticacaoSSO, which sends
 * the browser back to this request with that cv. Any other request goes on down the chain.
 */
package norlano.websupport.web.servlet;

import norlano.websupport.Configuracao;
import norlano.websupport.SpringContext;
import norlano.websupport.exception.BusinessException;
import norlano.websupport.security.SecurityContext;
import norlano.websupport.security.UsuarioAuthenticationToken;
import norlano.websupport.util.RestUtil;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Random;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Filtro SSO para sistemas cliente
 * O redirectRetorno eh criado usando o host/contexto atual
 * Se houver vinculo, verifica se o login eh valido e realiza
 *  a troca de sessao caso necessario
 */
public class SSOClienteFilter extends BaseSSOFilter {

	@Override
	public void executarFluxoSSO(ServletRequest req, ServletResponse res,
	        FilterChain chain) throws IOException, ServletException {
		log.debug("Iniciando fluxo SSO cliente...");

		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;

		Configuracao config = SpringContext.get(Configuracao.class);

		//Verificar se há vinculo SSO no parametro da request Http
		if (!Strings.isNullOrEmpty(request.getParameter("cv"))) {
			String cv = request.getParameter("cv");
			log.debug("Vínculo SSO recebido via Http: " + cv);

			//Validar o vinculo
			RestUtil.RetornoXml retornoConsulta = RestUtil.getXml(config.get("app.restSeguranca") + "/vinculo/consultar.xml?cv={cv}", cv);
			log.debug("Resultado da consulta do vínculo: " +  retornoConsulta.getXmlString());
			String descricaoErroConsulta = retornoConsulta
			                                 .getString("/retorno/descricaoErro");
			if(!Strings.isNullOrEmpty(descricaoErroConsulta)){
				throw new BusinessException("Falha na consulta do vínculo: "
				                            + descricaoErroConsulta);
			}

			// dataCriacao is read with this pattern, and a value that does not match stops the
			// request with a ServletException.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			String vinculoUsername = retornoConsulta.getString("/retorno/usuario");
			String vinculoCookieSSO = retornoConsulta.getString("/retorno/cookieSSO");
			/*The field dataCriacao is dd/MM/yyyy HH:mm:ss*/
			retornoConsulta.getString("/retorno/dataConsumo");
			String vinculoDataCriacao = retornoConsulta.getString("/retorno/dataCriacao");

			if(Strings.isNullOrEmpty(vinculoUsername)){
				throw new BusinessException("O token de autenticação não possui usuário associado");
			}

			// Verificar tempo de vida máxima do vinculo (2 horas)
			Calendar cal = Calendar.getInstance();
			try {
				cal.setTime(sdf.parse(vinculoDataCriacao));
				cal.add(Calendar.HOUR_OF_DAY, 2);
			} catch (ParseException e1) {
				throw new ServletException("Formato de data inválido no vínculo SSO. Recebido: " + vinculoDataCriacao, e1);
			}
			// Positive once now is past creation plus two hours; e.g. a link created at 10:00:00
			// and used at 12:00:30 gives 30000 ms and is rejected with "30 s".
			long tempoExpirado = System.currentTimeMillis() - cal.getTimeInMillis();
			if (tempoExpirado > 0L) // expirado
			{
				throw new BusinessException("O token de autenticação expirou ( "+(int)(tempoExpirado/1000L)+" s)");
			}
			
			//Consumir o vinculo se chegamos ate aqui
			RestUtil.RetornoXml retornoConsumo = RestUtil.getXml(config.get("app.restSeguranca") + "/vinculo/consumir.xml?cv={cv}", cv);
			log.debug("Resultado do consumo do vínculo: " +  retornoConsumo.getXmlString());
			String descricaoErroConsumo = retornoConsumo.getString("/retorno/descricaoErro");
			if(!Strings.isNullOrEmpty(descricaoErroConsumo)){
				throw new BusinessException("Falha no consumo do vínculo: " + descricaoErroConsumo);
			}

			//Verificar se é preciso autenticar a sessão web
			String usernameLogado = SecurityContext.getUsername();
			if(Strings.isNullOrEmpty(usernameLogado)){
				// When nobody is logged in the placeholder also differs from the linked username,
				// so deveLogar below is true in that case too.
				usernameLogado = "(nenhum)";
			}

			log.debug("Usuário local autenticado: " + usernameLogado);
			log.debug("Usuário do vínculo: " + vinculoUsername);

			boolean deveLogar = !SecurityContext.isAuthenticated();
			// Login is needed when the session is not authenticated, or when it is authenticated
			// as a different user than the link, which switches the session to the linked user.
			deveLogar |= !Strings.isNullOrEmpty(usernameLogado) && !vinculoUsername.equals(usernameLogado);

			if (!deveLogar)
			{
    			log.debug("O sistema não executará a autenticação");
			}
			
			if(deveLogar){
				log.info("Autenticando sessão web como " + vinculoUsername +"...");

				// The empty password is not checked because setValidarSenha(false) is set; the SSO
				// cookie from the link goes with the token to the inherited authManager.
				UsuarioAuthenticationToken token = new UsuarioAuthenticationToken(vinculoUsername, "");
				token.setValidarSenha(false);
				token.setCookieSSO(vinculoCookieSSO);
				Authentication returnToken = authManager.authenticate(token);
				// The existing context is cleared before the new authentication is stored, so
				// nothing from the previous user is kept.
				SecurityContextHolder.clearContext();
				SecurityContextHolder.getContext().setAuthentication(returnToken);

			}
		}
		else
		{
			log.debug("Não há vínculo SSO recebido via Http");


			if(!SecurityContext.isAuthenticated()){
				log.debug("A sessão web não está autenticada, redirecionando para o login do SSO...");

				Random r = new SecureRandom();
				// Only the low 8 bits of app.idSistema go into the token, while the cs parameter
				// below carries the full int.
				byte idSistema = (byte) config.getInt("app.idSistema");
				long timestamp = System.nanoTime();
				long random1 = r.nextLong();
				int random2 = r.nextInt();
				// 21 bytes: 1 for the system id, 8 for nanoTime, 8 for a random long and 4 for a
				// random int. URL-safe Base64 without padding turns them into exactly 28
				// characters that can go in a query string without escaping.
				byte[] bytes = new byte[1 + 8 + 8 + 4];
				ByteBuffer buffer = ByteBuffer.wrap(bytes);

				buffer.put(idSistema);
				buffer.put(Longs.toByteArray(timestamp));
				buffer.put(Longs.toByteArray(random1));
				buffer.put(Ints.toByteArray(random2));

				Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
				String cv = enc.encodeToString(bytes);

				//Redirect para o login do SSO, em caso de sucesso vai redirecionar de volta para o redirectRetorno com o mesmo parametro cv
				String redirectRetorno = null;

				// The return URL is made absolute only when the SSO login URL is absolute;
				// otherwise a path relative to the server is enough.
				if (config.get("app.urlAutenticacaoSSO").startsWith("http"))
				{
					String welcomeURI = request.getContextPath() + "/index.jsp";

					redirectRetorno = request.getRequestURL().toString();

					// A request for the welcome page index.jsp is sent back to /app/home instead
					// of to index.jsp.
					if (redirectRetorno.endsWith(welcomeURI))
					{
    					redirectRetorno = request.getScheme() + "://" + request.getServerName();
    					redirectRetorno += ":" + request.getServerPort();
    					redirectRetorno += request.getContextPath();
    					redirectRetorno += "/app/home";
					}
				}
				else
				{
    				String welcomeURI = request.getContextPath() + "/index.jsp";

    				redirectRetorno = request.getRequestURI();

    				if (redirectRetorno.endsWith(welcomeURI))
    				{
        				redirectRetorno = "/";
        				redirectRetorno += request.getContextPath();
        				redirectRetorno += "/app/home";
        				// Collapses the doubled slash, e.g. context "/loja" gives
        				// "//loja/app/home", which becomes "/loja/app/home", and an empty context
        				// gives "//app/home", which becomes "/app/home".
        				redirectRetorno = redirectRetorno.replace("//", "/");
    				}
				}

				redirectRetorno += "?cv=" + cv;
				// The original query string is kept after cv, so the request comes back with the
				// same parameters it had.
				redirectRetorno += (request.getQueryString() == null ? "" : ("&" + request.getQueryString()));

				String redirect = config.get("app.urlAutenticacaoSSO");

				// Se não for URL absoluta, calcular a URL base do servidor (scheme, hostname, porta)
				if (!redirect.startsWith("http"))
				{
					if (!redirect.startsWith("/"))
					{
						redirect = "/" + redirect;
					}
					redirect = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + redirect;
				}
				redirect +=
				  "?cv=" + cv +
				  "&cs=" + config.getInt("app.idSistema")
				  + "&spring-security-redirect=" + URLEncoder.encode(redirectRetorno)
				  + "&r=" + (int)(new Random(System.currentTimeMillis()).nextFloat()*100000F);


				log.debug("Redirencionando para o login do SSO: " + redirect);
				redirect = response.encodeRedirectURL(redirect);
				response.sendRedirect(redirect);

				// Returning here skips the chain, so an unauthenticated request without cv never
				// reaches the application.
				return;

			}
			else
			{
				log.debug("A sessão web já está autenticada: "+SecurityContext.getUsername());
			}
		}

		chain.doFilter(request, response);

	}

}
