/*
 * Checks what EmailUtil.isValido accepts: a user part, one @, and a domain with at least one dot,
 * where the user part may contain dots and +. A missing user part, a missing domain extension, a
 * space or a doubled @ is refused.
 */
package norlano.websupport.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EmailUtilTest {

	@Test
	public void aceitaUsuarioArrobaDominioComExtensao() {
		assertTrue(EmailUtil.isValido("fulano.tal@empresa.com.br"));
		assertTrue(EmailUtil.isValido("fulano+filtro@empresa.example"));
	}

	@Test
	public void recusaEnderecosIncompletosOuComEspacos() {
		assertFalse(EmailUtil.isValido("fulano"));
		assertFalse(EmailUtil.isValido("fulano@empresa"));
		assertFalse(EmailUtil.isValido("@empresa.com"));
		assertFalse(EmailUtil.isValido("fulano tal@empresa.com"));
		assertFalse(EmailUtil.isValido("fulano@@empresa.com"));
	}
}
