/*
 * Multi-action controller: the file name of the request path picks a public handler method of the
 * subclass, which is invoked without arguments on the context's bean of this class. During that
 * call the request and response sit in static thread-locals, and the request-scoped params points
 * at the request. Return values are wrapped in a ModelAndView, and exceptions become a
 * BaseRetornoDTO error description.
 */
package norlano.websupport.web.controller;

import norlano.websupport.exception.BusinessException;
import norlano.websupport.exception.ExceptionHelper;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;
import org.springframework.web.servlet.mvc.multiaction.InternalPathMethodNameResolver;
import org.springframework.web.servlet.mvc.multiaction.MethodNameResolver;
import org.springframework.web.servlet.mvc.multiaction.NoSuchRequestHandlingMethodException;

public class BaseController extends AbstractController {

	protected final Logger		log	= LoggerFactory.getLogger(getClass());

	/**
	 * Takes the path's file name without extension, so /app/clientes/listar.json resolves to
	 * listar.
	 */
	private static final MethodNameResolver METHOD_RESOLVER = new InternalPathMethodNameResolver();
	/**
	 * Shared by all instances, but each thread sees only its own request; handleRequestInternal
	 * removes them in finally so a pooled thread keeps nothing.
	 */
	private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();
	private static final ThreadLocal<HttpServletResponse> response = new ThreadLocal<HttpServletResponse>();
	/**
	 * Keyed by name alone, so of overloaded public methods only the last one put survives.
	 */
	private final Map<String, Method> handlerMethodMap = new HashMap<String, Method>();

	@Inject
	protected ModelHolder			map;

	@Inject
	protected ModelAndViewHolder	modelAndView;

	@Inject
	protected RequestParams			params;

	public BaseController() {
		for (Method method : getClass().getMethods()) {
			if ((method.getModifiers() & Modifier.PUBLIC) != 0 && !isBaseMethod(method)) {
				handlerMethodMap.put(method.getName(), method);
			}
		}
	}

	/**
	 * findMethod also searches superclasses, Object included, so any method matching a
	 * BaseController or Object signature by name and parameters is never exposed, even when
	 * overridden.
	 */
	private static boolean isBaseMethod(Method method) {
		return method.isBridge() || method.isSynthetic()
				|| ReflectionUtils.findMethod(BaseController.class, method.getName(), method.getParameterTypes()) != null;
	}

	@Override
	protected ModelAndView handleRequestInternal(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Set before dispatch so params, getRequest and getResponse work inside handlers. The
		// thread-locals are removed when the request ends.
		params.setRequest(request);
		BaseController.request.set(request);
		BaseController.response.set(response);
		try {
			// Throws NoSuchRequestHandlingMethodException when no name resolves; invokeNamedMethod
			// throws it for unknown names, and both end as a 404.
			String methodName = METHOD_RESOLVER.getHandlerMethodName(request);
			return invokeNamedMethod(methodName, request, response);
		} catch (NoSuchRequestHandlingMethodException ex) {
			log.warn(ex.toString());
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return null;
		} finally {
			BaseController.request.remove();
			BaseController.response.remove();
		}
	}

	protected final ModelAndView invokeNamedMethod(String methodName,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Method method = this.handlerMethodMap.get(methodName);
		if (method == null) {
			throw new NoSuchRequestHandlingMethodException(methodName,
					getClass());
		}

		try {
			// The context's bean is used rather than this, so the call goes through the
			// container-managed instance with its injected scoped proxies; getBean fails without
			// exactly one bean of this type.
			Object thiz = getApplicationContext().getBean(getClass());
			Object returnValue = ReflectionUtils.invokeMethod(method, thiz);
			// Maps, collections, strings and boxed primitives are wrapped in RetornoDTO to give
			// the output one named root; other non-null objects go into the model directly.
			if (returnValue instanceof ModelAndView) {
				// retorno direto já é um modelandview
				return (ModelAndView) returnValue;
			} else if (returnValue instanceof Map<?, ?>
					   || returnValue instanceof Collection<?>
					   || returnValue instanceof java.lang.String
					   || returnValue instanceof java.lang.Character
					   || returnValue instanceof java.lang.Number
					   || returnValue instanceof java.lang.Boolean) {
				// HACK para converter para XML/JSON qualquer tipo de Map ou Collection
				RetornoDTO dto = new RetornoDTO();
				dto.setConteudo(returnValue);
				return new ModelAndView().addObject(dto);
			} else if (returnValue instanceof Object) {
				// para extrair os campos em "public" de um DTO
				ModelAndView mav = new ModelAndView();
				mav.addObject(returnValue);
				return mav;
			}
		}
		catch (Exception ex) {
			// Examines the root cause, so a BusinessException wrapped during reflective invocation
			// still yields its plain message, while the summary shows the outer exception.
			BaseRetornoDTO dto = new BaseRetornoDTO();
			Throwable raiz = ExceptionHelper.getCausaRaiz(ex);
			if (raiz instanceof BusinessException) {
				dto.setDescricaoErro(raiz.getMessage());
			} else {
				String rastreamento = ExceptionHelper.gerarCodigoRastreamento();
				log.error("Falha inesperada (rastreamento " + rastreamento + ")", ex);
				dto.setDescricaoErro("Falha inesperada. Rastreamento: " + rastreamento + ". Resumo: " + ex.toString());
			}
			return new ModelAndView().addObject(dto);
		}
		
		return null;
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

	protected HttpServletRequest getRequest() {
		return request.get();
	}

	protected HttpServletResponse getResponse() {
		return response.get();
	}

	protected RequestBinder binder(Object target) {
		return new RequestBinder(getRequest(), target);
	}

	@XStreamAlias("retorno")
	public static class RetornoDTO extends BaseRetornoDTO {
		private Object conteudo;

		public Object getConteudo() {
			return conteudo;
		}

		public void setConteudo(Object conteudo) {
			this.conteudo = conteudo;
		}
	}

	/**
	 * Reached through a class-based proxy, so the one injected field resolves to the current
	 * request's instance; setRequest must precede any read.
	 */
	@Named
	@RequestScope
	public static class RequestParams {

		private HttpServletRequest	request;

		public void setRequest(HttpServletRequest request) {
			this.request = request;
		}

		private HttpServletRequest getRequest() {
			if (request == null) {
				throw new IllegalStateException("Request not set");
			}
			return request;
		}

		/**
		 * Unlike the top-level RequestParams, these accessors return null for an absent parameter;
		 * a present but malformed number or date still throws.
		 */
		public boolean existe(String param) {
			return getRequest().getParameterMap().containsKey(param);
		}

		public String asString(String param) {
			return getRequest().getParameter(param);
		}

		public Boolean asBoolean(String param) {
			String p = asString(param);
			if (p != null) {
				return Boolean.parseBoolean(p);
			} else {
				return null;
			}
		}

		public Integer asInt(String param) {
			if (!existe(param))
				return null;
			return new Integer(getRequest().getParameter(param));
		}

		public Long asLong(String param) {
			if (!existe(param))
				return null;
			return new Long(getRequest().getParameter(param));
		}

		public Double asDouble(String param) {
			if (!existe(param))
				return null;
			try {
				// pt-BR uses a comma as decimal separator and dot for thousands, so 1.234,5 gives
				// 1234.5; parsing stops at the first bad character, so 12abc gives 12.
				return NumberFormat.getInstance(new Locale("pt", "BR")).parse(getRequest().getParameter(param)).doubleValue();
			} catch (ParseException pe) {
				throw new RuntimeException(pe);
			}
		}

		public Date asDate(String param, String format) {
			if (!existe(param))
				return null;
			try {
				// Default leniency lets out-of-range fields roll over, for example day 32 becoming
				// the next month.
				return new SimpleDateFormat(format).parse(getRequest().getParameter(param));
			} catch (ParseException pe) {
				throw new RuntimeException(pe);
			}
		}
	}
}
