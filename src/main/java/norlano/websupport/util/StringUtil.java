package norlano.websupport.util;

/**
 * Utilitários de texto.
 */
public class StringUtil {

	/**
	 * Acrescenta a barra final ao caminho, se ele ainda não terminar com "/".
	 */
	public static String addSlash(String path) {
		return path.endsWith("/") ? path : path + "/";
	}
}
