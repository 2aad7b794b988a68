/*
 * Checks that CronSimples.parse recognises a few simple seven-field cron shapes, that build
 * returns the same expression, and that other expressions are not treated as simple.
 */
package norlano.websupport.web.bean.administracao.processosBatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CronSimplesTest {

	@Test
	public void asFormasSimplesVoltamAMesmaExpressao() {
		// The cases cover a yearly date, a monthly day, a weekly weekday and a daily time. Parse
		// followed by build must reproduce each string exactly.
		for (String cron : new String[] { "0 30 8 15 3 ? *", "0 0 23 31 * ? *", "0 5 7 ? * 2 *", "0 59 0 * * ? *" }) {
			assertEquals(cron, CronSimples.parse(cron).build());
		}
		CronSimples semanal = CronSimples.parse("0 5 7 ? * 2 *");
		assertEquals(CronSimples.TipoRepeticao.SEMANAL, semanal.getRepeticao());
		// Hour and minute come back padded to two digits, so 7 becomes 07 and 5 becomes 05.
		assertEquals("07", semanal.getHora());
		assertEquals("05", semanal.getMinuto());
		assertEquals("2", semanal.getDiaSemana());
	}

	@Test
	public void outrasExpressoesNaoSaoSimples() {
		// An every-5-minutes expression makes parse return null. An empty string still gives an
		// object, but its build returns null.
		assertNull(CronSimples.parse("0 0/5 * * * ?"));
		assertNull(CronSimples.parse("").build());
	}
}
