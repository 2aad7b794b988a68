/*
 * Runs client searches through the superbusca REST endpoint and checks the XML reply by substring.
 * pesquisar URL-encodes the expression and appends the paging text unchanged. The tests cover
 * parts joined by "+", paging with the total count, sound-alike spellings, and the refusal of
 * empty expressions.
 */
package norlano.exemplo;

import static norlano.exemplo.ExemploServidor.get;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Superbusca de clientes (Hibernate Search com MetaphoneBR) pelo controlador REST do exemplo.
 */
public class SuperbuscaTest {

	@BeforeClass
	public static void iniciar() throws Exception {
		ExemploServidor.iniciar();
	}

	private static String pesquisar(String expressao, String pagina) throws Exception {
		// pagina is appended as is, so it must be empty or start with '&'.
		return get("/app/rest/superbusca/pesquisar.xml?expressao=" + URLEncoder.encode(expressao, StandardCharsets.UTF_8) + pagina).body();
	}

	@Test
	public void partesExigidasComPaginaETotal() throws Exception {
		String r = pesquisar("maria + silva", "");
		// The long element carries the total number of matches, not the size of the page.
		assertTrue(r, r.contains("<long>1</long>") && r.contains("<nome>Maria Conceição Silva</nome>"));

		r = pesquisar("silva", "&primeiro=0&tamanho=2");
		// Splitting on "<cliente>" yields one more piece than there are clients: 3 pieces means 2
		// clients on this page out of a total of 3, and the page from offset 2 holds the single
		// remaining one.
		assertTrue(r, r.contains("<long>3</long>") && r.split("<cliente>").length == 3);
		r = pesquisar("silva", "&primeiro=2&tamanho=2");
		assertTrue(r, r.contains("<long>3</long>") && r.split("<cliente>").length == 2);
	}

	@Test
	public void encontraPeloSom() throws Exception {
		// Different spellings of the same sounds must find the same client.
		assertTrue(pesquisar("gonsalves", "").contains("<nome>Raphael Gonçalves</nome>"));
		assertTrue(pesquisar("rafael", "").contains("<nome>Raphael Gonçalves</nome>"));
		assertTrue(pesquisar("tiago + belo orizonte", "").contains("<nome>Thiago Ferreira</nome>"));
		assertTrue(pesquisar("conseissão", "").contains("<nome>Maria Conceição Silva</nome>"));
	}

	@Test
	public void expressaoVaziaRecusada() throws Exception {
		String erro = "<descricaoErro>Informe uma expressão para a pesquisa!</descricaoErro>";
		assertTrue(pesquisar("", "").contains(erro));
		// Spaces and "+" separators alone leave no terms, so this is refused like an empty
		// expression.
		assertTrue(pesquisar(" + + ", "").contains(erro));
	}
}
