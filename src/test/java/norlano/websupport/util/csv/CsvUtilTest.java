/*
 * Checks CsvUtil.gerarCSV. Each ColunaCsv gives a header, a bean property path (dotted for nested
 * properties) and an optional cell processor, and rows keep the list order. The bytes are decoded
 * as ISO-8859-1, so Órgão and José compare equal only if they were written in that charset.
 */
package norlano.websupport.util.csv;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.supercsv.cellprocessor.Optional;

public class CsvUtilTest {

	public static class Orgao {
		private final String sigla;

		public Orgao(String sigla) {
			this.sigla = sigla;
		}

		public String getSigla() {
			return sigla;
		}
	}

	public static class Pessoa {
		private final String nome;
		private final Orgao orgao;

		public Pessoa(String nome, Orgao orgao) {
			this.nome = nome;
			this.orgao = orgao;
		}

		public String getNome() {
			return nome;
		}

		public Orgao getOrgao() {
			return orgao;
		}
	}

	@Test
	public void geraCabecalhoELinhasNaOrdemComAtributoAninhado() {
		List<ColunaCsv> colunas = Arrays.asList(
				new ColunaCsv("Nome", "nome", null),
				new ColunaCsv("Órgão", "orgao.sigla", new Optional()));
		List<Pessoa> pessoas = Arrays.asList(
				new Pessoa("Ana", new Orgao("DTI")),
				new Pessoa("José", new Orgao("RH")),
				// Sem órgão: a célula aninhada fica vazia.
				new Pessoa("Rui", null));

		String csv = new String(CsvUtil.gerarCSV(colunas, pessoas), StandardCharsets.ISO_8859_1);

		// Every value is quoted, the header included, and fields are separated by semicolons. The
		// empty cell for Rui has no quotes at all.
		assertEquals("\"Nome\";\"Órgão\"\n"
				+ "\"Ana\";\"DTI\"\n"
				+ "\"José\";\"RH\"\n"
				+ "\"Rui\";\n", csv);
	}
}
