package norlano.websupport.util;

import java.util.regex.Pattern;

/**
 * Validação de endereços de e-mail.
 */
public class EmailUtil {

	private static final Pattern EMAIL = Pattern.compile(
			"[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

	/**
	 * Indica se o texto é um e-mail no formato usuario@dominio.tld.
	 */
	public static boolean isValido(String email) {
		return EMAIL.matcher(email).matches();
	}
}
