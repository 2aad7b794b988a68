package norlano.websupport.util.phonetic;

import static norlano.websupport.util.phonetic.MetaphoneBR.metaphone;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Regras fonéticas do MetaphoneBR.
 */
public class MetaphoneBRTest {

	@Test
	public void grafiasDeMesmoSomDaoOMesmoFonetico() {
		assertEquals(metaphone("Gonçalves", true), metaphone("Gonsalves", true));
		assertEquals(metaphone("Raphael", true), metaphone("Rafael", true));
		assertEquals(metaphone("Thiago", true), metaphone("Tiago", true));
		assertEquals(metaphone("Souza", true), metaphone("Sousa", true));
		assertEquals(metaphone("Conceição", true), metaphone("Conseissão", true));
		assertEquals(metaphone("Felipe"), metaphone("Filipe"));
	}

	@Test
	public void regrasDasLetras() {
		// LH, NH e R inicial, final ou dobrado viram 1, 3 e 2
		assertEquals("FI1O", metaphone("filho", true));
		assertEquals("BA3O", metaphone("banho", true));
		assertEquals("2ATO", metaphone("rato", true));
		assertEquals("KA2O", metaphone("carro", true));
		assertEquals("MA2", metaphone("mar", true));
		// S entre vogais é Z; CH é X e CHR é K; CE é S; GE é J; Q é K; Z final é S; N final é M
		assertEquals("KAZA", metaphone("casa", true));
		assertEquals("XAVE", metaphone("chave", true));
		assertEquals("KOME", metaphone("chrome", true));
		assertEquals("SEDO", metaphone("cedo", true));
		assertEquals("JENTE", metaphone("gente", true));
		assertEquals("KUEIJO", metaphone("queijo", true));
		assertEquals("VES", metaphone("vez", true));
		assertEquals("SOM", metaphone("son", true));
		// sem manterVogais só a vogal inicial fica; EX inicial é EZ; consoante dobrada conta uma vez
		assertEquals("EZM", metaphone("exame"));
		assertEquals("AT", metaphone("atto"));
		// dígitos são descartados
		assertEquals("ABK", metaphone("12abc"));
	}
}
