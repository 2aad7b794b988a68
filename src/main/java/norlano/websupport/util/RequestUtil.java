package norlano.websupport.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Utilitários de requisição HTTP.
 */
public class RequestUtil {

	/**
	 * Endereço da página inicial da aplicação, relativo ao servidor: contexto + "/app/home".
	 */
	public static String getHome(HttpServletRequest request) {
		return request.getContextPath() + "/app/home";
	}
}
