package norlano.websupport.util;

/**
 * Validação de CNPJ.
 */
public class CnpjUtil {

	/**
	 * Indica se o CNPJ tem 14 dígitos, não repetidos, e dígitos verificadores corretos. Aceita o
	 * número com ou sem formatação (00.000.000/0000-00).
	 */
	public static boolean isValido(String cnpj) {
		String numero = cnpj.replaceAll("\\.", "").replaceAll("-", "").replaceAll("/", "");
		if (!numero.matches("\\d{14}") || numero.matches("(\\d)\\1*")) {
			return false;
		}

		return numero.charAt(12) == calcularDigito(numero.substring(0, 12))
				&& numero.charAt(13) == calcularDigito(numero.substring(0, 13));
	}

	/**
	 * Módulo 11 com pesos de 2 a 9, da direita para a esquerda, recomeçando em 2 após o 9.
	 */
	private static char calcularDigito(String numero) {
		int soma = 0;
		int peso = 2;
		for (int i = numero.length() - 1; i >= 0; i--) {
			soma += (numero.charAt(i) - '0') * peso;
			peso = peso == 9 ? 2 : peso + 1;
		}
		int resto = soma % 11;
		return (char) ('0' + (resto < 2 ? 0 : 11 - resto));
	}
}
