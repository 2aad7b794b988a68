package norlano.websupport.web.jsf;

import norlano.websupport.exception.BusinessException;
import norlano.websupport.exception.ExceptionHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

import javax.faces.FacesException;
import javax.faces.application.FacesMessage;
import javax.faces.application.ViewExpiredException;
import javax.faces.context.ExceptionHandler;
import javax.faces.context.ExceptionHandlerWrapper;
import javax.faces.context.FacesContext;
import javax.faces.event.ExceptionQueuedEvent;
import javax.faces.event.ExceptionQueuedEventContext;
import javax.faces.event.PhaseId;
import javax.servlet.http.HttpServletResponse;

import org.primefaces.context.RequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mostra as falhas da requisição JSF como mensagens de erro globais, com a mesma política do
 * ExceptionFilter. Falhas na renderização seguem para o tratador padrão do Mojarra, que as relança
 * para o ExceptionFilter, pois a página já está sendo escrita.
 */
public class ExceptionHandlerImpl extends ExceptionHandlerWrapper {

	private static final Logger log = LoggerFactory.getLogger(ExceptionHandlerImpl.class);

	private final ExceptionHandler wrapped = new com.sun.faces.context.ExceptionHandlerImpl();

	@Override
	public ExceptionHandler getWrapped() {
		return wrapped;
	}

	@Override
	public void handle() throws FacesException {
		Iterator<ExceptionQueuedEvent> it = getUnhandledExceptionQueuedEvents().iterator();
		while (it.hasNext()) {
			ExceptionQueuedEventContext evento = it.next().getContext();
			if (evento.getPhaseId() == PhaseId.RENDER_RESPONSE) {
				continue;
			}
			FacesContext context = evento.getContext();
			Throwable t = evento.getException();
			Throwable raiz = ExceptionHelper.getCausaRaiz(t);

			if (context.getViewRoot() == null && !(raiz instanceof ViewExpiredException)) {
				// Sem view não há página para a mensagem: uma view inexistente vira 404 e as demais
				// falhas seguem para o tratador padrão, que as relança para o ExceptionFilter.
				if (raiz instanceof FileNotFoundException) {
					it.remove();
					try {
						context.getExternalContext().responseSendError(HttpServletResponse.SC_NOT_FOUND, null);
					} catch (IOException e) {
						throw new FacesException(e);
					}
					context.responseComplete();
				}
				continue;
			}
			if (raiz instanceof BusinessException && raiz.getMessage() != null) {
				addError(context, raiz.getMessage());
			} else if (raiz instanceof ViewExpiredException) {
				// A view não pode ser restaurada: a mesma página é pedida de novo e a mensagem vai
				// pelo flash.
				addError(context, "A sessão expirou");
				context.getExternalContext().getFlash().setKeepMessages(true);
				String url = context.getApplication().getViewHandler().getActionURL(context, ((ViewExpiredException) raiz).getViewId());
				try {
					context.getExternalContext().redirect(url);
				} catch (IOException e) {
					throw new FacesException(e);
				}
			} else {
				String rastreamento = ExceptionHelper.gerarCodigoRastreamento();
				log.error("Falha inesperada (rastreamento " + rastreamento + ")", t);
				addError(context, "Ocorreu um problema. Entre em contato com o suporte e informe o código de rastreamento " + rastreamento + ".");
			}
			it.remove();
			// As fases restantes são puladas; a página é renderizada com a mensagem.
			context.renderResponse();
		}
		getWrapped().handle();
	}

	/**
	 * Mensagem global de erro, atualizando "msgError" em requisições ajax, como BaseBean.addError.
	 */
	private void addError(FacesContext context, String msg) {
		RequestContext rContext = RequestContext.getCurrentInstance();
		if (rContext != null)
			rContext.update("msgError");

		context.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, msg, msg));
	}

}
