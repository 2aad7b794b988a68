/*
 * Turns 403 and 404 statuses, and any throwable escaping the chain, into an error page or REST
 * message. The chain writes into an HttpResponseWrapper, so imprimirRetorno can reset its buffer
 * and write the message in its place; materializeBuffer is called on it at the end. Exceptions are
 * classified by their root cause: business and expired-view errors show their own message, client
 * disconnects and timeouts are logged as warnings, and everything else is logged as an error, both
 * of these last two with a tracking code.
 */
package norlano.websupport.web.servlet;

import norlano.websupport.exception.BusinessException;
import norlano.websupport.exception.ExceptionHelper;
import norlano.websupport.web.servlet.support.HttpExceptionMessageFactory;
import norlano.websupport.web.servlet.support.HttpResponseWrapper;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.faces.application.ViewExpiredException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.MultipartStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionFilter implements Filter {
	protected final Logger log = LoggerFactory.getLogger(this.getClass());
	
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest)req;
		String uri = request.getRequestURI();
		
		// Chamar direto se javax.faces.resource
		if (uri != null  &&  uri.toLowerCase().contains("javax.faces.resource")) {
			chain.doFilter(request, res);
			return;
		}
		
		// Every path below writes to this wrapper rather than to the original response.
		HttpResponseWrapper responseWrap = new HttpResponseWrapper((HttpServletResponse) res);
		boolean isRest = false;
		
		// Any URI containing app/rest, in any letter case, gets REST-formatted messages.
		isRest = uri != null  &&  uri.toLowerCase().contains("app/rest");
		
		try {
			chain.doFilter(request, responseWrap);
			// Statuses are checked after the chain returns, so a 403 or 404 set further down is
			// replaced with the factory's message and no tracking code.
			if (responseWrap.getStatus() == HttpServletResponse.SC_FORBIDDEN) {
				String retorno = HttpExceptionMessageFactory.getMessage403(request, isRest);
				imprimirRetorno(request, responseWrap, retorno, null, HttpServletResponse.SC_FORBIDDEN);
			}
			if (responseWrap.getStatus() == HttpServletResponse.SC_NOT_FOUND) {
				String retorno = HttpExceptionMessageFactory.getMessage404(request, isRest);
				imprimirRetorno(request, responseWrap, retorno, null, HttpServletResponse.SC_NOT_FOUND);
			}
		}
		catch (Throwable t) {
			try {
				// Matching uses the deepest cause, so a BusinessException wrapped in a
				// ServletException still shows its own message.
				Throwable raiz = ExceptionHelper.getCausaRaiz(t);
				String raizStr = raiz.toString();
				
				// A BusinessException with a null message falls through to the generic branch and
				// gets a tracking code.
				if (raiz instanceof BusinessException  &&  raiz.getMessage() != null) {
					String retorno = HttpExceptionMessageFactory.getMessage500Business(request, isRest, raiz.getMessage(), ExceptionHelper.getResumoRaiz(t));
					imprimirRetorno(request, responseWrap, retorno, null, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
				else if (raiz instanceof ViewExpiredException) {
					String retorno = HttpExceptionMessageFactory.getMessage500Expired(request, isRest, raiz.getMessage(), ExceptionHelper.getResumoRaiz(t));
					imprimirRetorno(request, responseWrap, retorno, null, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
				else if (raiz instanceof SocketException  &&  raizStr.contains("Connection reset")) {
					tratarErro(request, responseWrap, isRest, t, raiz, true);
				}

				else if (raiz instanceof SocketTimeoutException  &&  (raizStr.contains("Stream ended unexpectedly") || raizStr.contains("Read timed out"))) {
					tratarErro(request, responseWrap, isRest, t, raiz, true);
				}
				else if (raiz instanceof MultipartStream.MalformedStreamException  &&  raizStr.contains("Stream ended unexpectedly")) {
					tratarErro(request, responseWrap, isRest, t, raiz, true);
				}
				
				else if (raiz instanceof IOException  &&  (raizStr.contains("Stream ended unexpectedly") || raizStr.contains("Read timed out") || raizStr.contains("Connection reset by peer"))) {
					tratarErro(request, responseWrap, isRest, t, raiz, true);
				}
				else {
					// Exception padrao
					tratarErro(request, responseWrap, isRest, t, raiz, false);
				}
			}
			catch(Exception ex) {
				// A failure while writing the error page is only logged, and the original
				// throwable is not rethrown.
				log.error("Falha ao escrever HTML de erro 500", ex);
			}
		}
		
		// Reached after a normal return and after a handled exception alike, so the wrapper's
		// content reaches the real response.
		responseWrap.materializeBuffer();
	}

	/**
	 * Imprimir o log de erro (com um ID de rastreamento, para o usuario identificar o erro) e
	 * escrever o mensagem para o browser do cliente, de acordo com o tipo de chamada
	 */
	private void tratarErro(HttpServletRequest request, HttpResponseWrapper responseWrap, boolean isRest, Throwable t, Throwable raiz, boolean nivelWarn) throws IOException {
		// The same code goes into the log line, the message body and the X-Codigo-Rastreamento
		// header, so a user's report can be matched to the log entry.
		String rastreamento = ExceptionHelper.gerarCodigoRastreamento();
		if (nivelWarn) {
			log.warn("Falha inesperada (rastreamento "+ rastreamento +")", t);
		}
		else {
			log.error("Falha inesperada (rastreamento "+ rastreamento +")", t);
		}
		String retorno = HttpExceptionMessageFactory.getMessage500(request, isRest, raiz.getMessage(), ExceptionHelper.getResumoRaiz(t), rastreamento);
		imprimirRetorno(request, responseWrap, retorno, rastreamento, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}
	
	/**
	 * Does nothing once the response is committed, because status and headers can no longer
	 * change; otherwise it discards buffered output and writes retorno as HTML.
	 */
	private void imprimirRetorno(HttpServletRequest request, HttpServletResponse response, String retorno, String rastreamento, int status) throws IOException {
		if(response.isCommitted()) {
			return;
		}
		
		//Resetar o buffer, para tirar tudo o que já está lá
		try {
			// A failed reset is ignored so the status and message are still attempted.
			response.resetBuffer();
		}
		catch(Exception e) {
			// Ignorar...
		}
		
		//Escrita o conteúdo
		response.setStatus(status);
		response.setHeader("Cache-Control", "no-cache no-store");
		// The charset follows the response's encoding, for example UTF-8 when an earlier filter
		// set it.
		response.setHeader("Content-Type", "text/html; charset="+ response.getCharacterEncoding());
		response.setHeader("Pragma", "no-cache");
		
		if (rastreamento != null) {
			// Expor o rastreamento no cabeçalho
			response.addHeader("X-Codigo-Rastreamento", rastreamento);
		}
		response.getWriter().println(retorno);
	}
	
}
