package norlano.websupport.util.phonetic;

public class MetaphoneBR {
	/**
	 * The loop stops at 50 characters, but steps that append two letters can leave the key at 51.
	 */
	private static final int KEY_LENGTH = 50; // TAMANHO DA STRING DE SAIDA.
	private static final char[] VOGAIS = "AEIOU".toCharArray();

	/**
	 * A null termo throws NullPointerException at toUpperCase.
	 */
	public static String metaphone(String termo) {
		return metaphone(termo, false);
	}
	
	/**
	 * Metodo responsavel por gerar a representacao fonetica de um termo.
	 * 
	 * @param termo
	 *            termo a ser analisado.
	 * @param manterVogais Se o fonetico deve manter as vogais.
	 * @return String contendo a representacao fonetica.
	 */
	public static String metaphone(String termo, boolean manterVogais) {
		// REMOVENDO A ACENTUACAO DO TERMO.
		termo = termo.toUpperCase();
		// Digits are removed before LH, NH and RR are replaced by 1, 3 and 2, so those codes in
		// the key come only from these digraphs.
		termo = termo.replaceAll("[1|2|3|4|5|6|7|8|9|0]", "");
		termo = termo.replaceAll("[ÃÁÂ]", "A");
		termo = termo.replaceAll("[ÉÊ]", "E");
		termo = termo.replaceAll("[ÍY]", "I");
		termo = termo.replaceAll("[ÕÓÔ]", "O");
		termo = termo.replaceAll("[ÚÜ]", "U");
		// The resulting "SS" is later reduced to a single S.
		termo = termo.replaceAll("Ç", "SS"); 

		// REGRAS COMUNS A TODOS OS PROCESSOS.
		termo = termo.replaceAll("LH", "1");
		termo = termo.replaceAll("NH", "3");
		// An initial or final single R also yields '2', so it shares the RR code.
		termo = termo.replaceAll("RR", "2");
		termo = termo.replaceAll("XC", "SS");
		termo = termo.replaceAll("TH", "T"); // Thiago e Tiago passam a gerar o mesmo fonetico
		termo = termo.replaceAll("PH", "F"); // Padronizar o PH para F.
		termo = termo.trim();

		// VARIAVEIS DE CONTROLE DO PROCESSO.
		int CURRENT_POS = 0;
		// POSICAO DE PROCESSAMENTO DA STRING.
		int STRING_LENGTH = termo.length();
		// TAMANHO DA STRING ATUAL.
		char[] STRING_CHARS = termo.toCharArray();

		StringBuilder META_KEY = new StringBuilder(STRING_LENGTH);
		// VARIAVEL PARA ARMAZENAR A METAKEY.
		while (META_KEY.length() < KEY_LENGTH && CURRENT_POS < STRING_LENGTH) {
			char CURRENT_CHAR = termo.charAt(CURRENT_POS);
			// CARACTER ATUAL DE ANALISE.
			char PREV_CHAR = ' ';
			char NEXT_CHAR = ' ';
			char AFTER_NEXT_CHAR = ' ';

			// PEGA O PROXIMO CARACTERE OU UM CARACTERE NULO QUE NAO PERTENCE AO
			// ALFABETO.
			if (CURRENT_POS > 0)
				PREV_CHAR = STRING_CHARS[CURRENT_POS - 1];
			// ' ' stands in past either end of the string and is never a vowel.
			if (CURRENT_POS < STRING_LENGTH - 1)
				NEXT_CHAR = STRING_CHARS[CURRENT_POS + 1];
			if ((CURRENT_POS < (STRING_LENGTH - 1) - 1))
				AFTER_NEXT_CHAR = STRING_CHARS[CURRENT_POS + 2];

			// 1) SEMPRE MANTEM A PRIMEIRA VOGAL NA ANALISE = FAZ PARTE DA LISTA
			// PRIMARIA DE PONTOS.
			if (isVogal(CURRENT_CHAR) && CURRENT_POS == 0) {
				// A vowel at the start is kept even when manterVogais is false. For example,
				// "EXAME" gives "EZM".
				META_KEY.append(CURRENT_CHAR);
				CURRENT_POS++;
				continue;
			}

			// 1.1) REMOVER DUPLICIDADE DAS CONSOANTES.
			if (isEqualAny(CURRENT_CHAR, "123BDFJKLMPTV".toCharArray())) {
				// A doubled consonant is emitted once, so "LL" gives "L".
				META_KEY.append(CURRENT_CHAR);
				if (NEXT_CHAR == CURRENT_CHAR)
					CURRENT_POS += 2;
				else
					CURRENT_POS++;
				continue;
			}

			switch (CURRENT_CHAR) {
			// 1.2) AS DEMAIS VOGAIS SO SAO MANTIDAS SE manterVogais.
			case 'A':
			case 'E':
			case 'I':
			case 'O':
				if (manterVogais)
					META_KEY.append(CURRENT_CHAR);
				CURRENT_POS++;

				continue;

				// REGRA 8 - C
				// REGRA 16 - C
			case 'C':
				// "CE"/"CI" give S and "CH" gives X. "CHR" gives only K, because its R is
				// consumed.
				if (isEqualAny(NEXT_CHAR, "EI".toCharArray())) {
					META_KEY.append('S');
					CURRENT_POS++;
				} else {
					if (NEXT_CHAR == 'H') {
						if (AFTER_NEXT_CHAR == 'R') {
							META_KEY.append('K');
							CURRENT_POS += 3;
						} else {
							META_KEY.append('X');
							CURRENT_POS += 2;

						}
					} else {
						META_KEY.append('K');
						CURRENT_POS++;

					}
				}
				continue;

				// REGRA 6 - G
				// REGRA 13 - G
			case 'G':
				// Each continue here resumes the outer while loop, not this switch.
				switch (NEXT_CHAR) {
				case 'E':
				case 'I':
					META_KEY.append('J');
					CURRENT_POS++;
					continue;
				case 'R':
					META_KEY.append("GR");
					CURRENT_POS += 2;
					continue;
				default:
					META_KEY.append('G');
					CURRENT_POS++;
					continue;
				}

				// REGRA 15 - H
			case 'H':
				// A vowel after H is emitted and consumed even when manterVogais is false.
				if (isVogal(NEXT_CHAR)) {
					META_KEY.append(NEXT_CHAR);
					CURRENT_POS += 2;
				} else
					CURRENT_POS++;
				continue;

				// REGRA 2 - N
			case 'N':
				// A final N becomes M, and "NN" gives a single N.
				if (CURRENT_POS >= STRING_LENGTH - 1) // FINAL DA PALAVRA
				{
					META_KEY.append('M');
					CURRENT_POS++;
				} else {
					if (NEXT_CHAR == 'N')
					{
						META_KEY.append('N');
						CURRENT_POS += 2;
					} else {
						META_KEY.append('N');
						CURRENT_POS++;
					}
				}
				continue;

				// REGRA 3 - Q
			case 'Q':
				META_KEY.append('K');
				CURRENT_POS++;
				continue;

				// REGRA 4 - R
			case 'R': {
				if (CURRENT_POS == 0) {
					CURRENT_POS++;
					META_KEY.append('2');
				} else if (CURRENT_POS == STRING_LENGTH - 1) {
					CURRENT_POS++;
					META_KEY.append('2');
				} else {
					CURRENT_POS++;
					META_KEY.append('R');
				}
			}

				continue;

				// REGRA 1.3 - S
			case 'S':
				// "SS", or a final S, gives one S. An S between vowels gives Z. "SCE"/"SCI" give S
				// and "SCA"/"SCO"/"SCU" give SK, consuming the C.
				if (!((NEXT_CHAR == 'S') || (CURRENT_POS == STRING_LENGTH - 1))) {
					if (CURRENT_POS == 0) {
						META_KEY.append('S');
						CURRENT_POS++;
						continue;
					}
					if (isVogal(PREV_CHAR) && isVogal(NEXT_CHAR)) {
						META_KEY.append('Z');
						CURRENT_POS++;
					} else {
						if (NEXT_CHAR == 'C'
								&& isEqualAny(AFTER_NEXT_CHAR, "EI".toCharArray())) {
							META_KEY.append('S');
							CURRENT_POS += 2;
						} else {
							if (NEXT_CHAR == 'C'
									&& isEqualAny(AFTER_NEXT_CHAR, "AOU".toCharArray())) {
								META_KEY.append("SK");
								CURRENT_POS += 2;
							} else {
								META_KEY.append('S');
								CURRENT_POS++;
							}
						}
					}
				} else {
					META_KEY.append('S');
					CURRENT_POS += 2;
				}
				continue;

				// REGRA 11 - U
			case 'U':
				// U after a vowel becomes L.
				if (isVogal(PREV_CHAR)) {
					CURRENT_POS++;
					META_KEY.append('L');
				} else {
					CURRENT_POS++;
					if (manterVogais)
						META_KEY.append('U');
				}
				continue;

				// REGRA 12 - W
			case 'W':
				// W before a vowel gives V, otherwise U, whatever manterVogais is.
				if (isVogal(NEXT_CHAR)) {
					META_KEY.append('V');
					CURRENT_POS++;
				} else {
					META_KEY.append('U');
					CURRENT_POS++;
				}
				continue;

				// REGRA 10 - X
			case 'X':
				// These X rules apply only at index 1, right after the first letter.
				if (PREV_CHAR == 'E' && CURRENT_POS == 1) // EXAME,
															// DEIXANDO\TEXTO
															// MAIS PROXIMO DO
															// SOM
				{
					META_KEY.append('Z');
					CURRENT_POS++;
				} else {
					if (PREV_CHAR == 'I' && CURRENT_POS == 1) {
						META_KEY.append('X');
						CURRENT_POS++;
					} else {
						if (isVogal(PREV_CHAR) && CURRENT_POS == 1) {
							META_KEY.append("KS");
							CURRENT_POS++;
						} else {
							META_KEY.append("X");
							CURRENT_POS++;
						}
					}
				}
				continue;

				// REGRA 14 - Z
			case 'Z':
				// A final Z becomes S, and "ZZ" gives a single Z.
				if (CURRENT_POS >= STRING_LENGTH - 1) {
					CURRENT_POS++;
					META_KEY.append('S');
				} else {
					if (NEXT_CHAR == 'Z') {
						META_KEY.append('Z');
						CURRENT_POS += 2;
					} else {
						CURRENT_POS++;
						META_KEY.append('Z');
					}
				}
				continue;

			// Every letter A–Z is handled above, so this drops spaces, punctuation and accented
			// characters not mapped earlier.
			default:
				CURRENT_POS++;
				continue;

			}
		}
		return META_KEY.toString().trim();
	}

	private static boolean isVogal(char str) {
        return isEqualAny(str, VOGAIS);
    }
	
	private static boolean isEqualAny(char str, char[] values) {
        for (char value : values) {
            if (value == str)
                return true;
        }

        return false;
    }
}
