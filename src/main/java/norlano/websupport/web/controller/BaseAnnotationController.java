/*
 * Base for annotation-driven Spring MVC controllers. Subclasses get the current servlet request
 * from Spring's thread-bound RequestContextHolder, a RequestBinder over that request, and two
 * injected request-scoped holders for building the model. Any exception a subclass handler throws
 * is caught by the shared handler and returned as a BaseRetornoDTO response body.
 */
package norlano.websupport.web.controller;

import norlano.websupport.exception.BusinessException;
import norlano.websupport.exception.ExceptionHelper;

import java.io.Serializable;
import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.ModelAndView;

public class BaseAnnotationController implements Serializable {

	protected final Logger		log	= LoggerFactory.getLogger(getClass());

	@Inject
	protected ModelHolder		map;
	@Inject
	protected ModelAndViewHolder modelAndView;

	protected HttpServletRequest getRequest() {
		// Null when no request is bound to the current thread, for example outside a request or
		// without RequestContextListener or an equivalent.
		RequestAttributes attr = RequestContextHolder.getRequestAttributes();

		if (attr == null) {
			throw new IllegalStateException("RequestContextHolder empty. Activate org.springframework.web.context.request.RequestContextListener in the web.xml.");
		} else if (!(attr instanceof ServletRequestAttributes)) {
			throw new IllegalStateException("RequestContextHolder's object is not ServletRequestAttributes.");
		} else {
			ServletRequestAttributes servletAttr = (ServletRequestAttributes) attr;
			return servletAttr.getRequest();
		}
	}

	protected RequestBinder binder(Object target) {
		return new RequestBinder(getRequest(), target);
	}

	@Named
	@RequestScope
	@SuppressWarnings("serial")
	public static class ModelHolder extends HashMap<String, Object> {
	}

	@Named
	@RequestScope
	@SuppressWarnings("serial")
	public static class ModelAndViewHolder extends ModelAndView {
	}

	@ResponseBody
	@ExceptionHandler(Exception.class)
	public BaseRetornoDTO handleIOException(Exception ex, HttpServletRequest request) {
		BaseRetornoDTO dto = new BaseRetornoDTO();
		if (ex instanceof BusinessException) {
			dto.setDescricaoErro(ex.getMessage());
		} else {
			String rastreamento = ExceptionHelper.gerarCodigoRastreamento();
			log.error("Falha inesperada (rastreamento " + rastreamento + ")", ex);
			dto.setDescricaoErro("Falha inesperada. Rastreamento: " + rastreamento + ". Resumo: " + ex.toString());
		}
		return dto;
	}

}
