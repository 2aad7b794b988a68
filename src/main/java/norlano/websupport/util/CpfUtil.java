package norlano.websupport.util;

/**
 * Validação de CPF.
 */
public class CpfUtil {

	/**
	 * Indica se o CPF tem 11 dígitos, não repetidos, e dígitos verificadores corretos. Aceita o
	 * número com ou sem formatação (000.000.000-00).
	 */
	public static boolean isValido(String cpf) {
		String numero = cpf.replaceAll("\\.", "").replaceAll("-", "");
		if (!numero.matches("\\d{11}") || numero.matches("(\\d)\\1*")) {
			return false;
		}

		return numero.charAt(9) == calcularDigito(numero.substring(0, 9))
				&& numero.charAt(10) == calcularDigito(numero.substring(0, 10));
	}

	/**
	 * Módulo 11 com pesos crescentes a partir de 2, da direita para a esquerda.
	 */
	private static char calcularDigito(String numero) {
		int soma = 0;
		for (int i = 0; i < numero.length(); i++) {
			soma += (numero.charAt(i) - '0') * (numero.length() + 1 - i);
		}
		int resto = soma % 11;
		return (char) ('0' + (resto < 2 ? 0 : 11 - resto));
	}
}
