/*
 * Checks the static level checks and retornarCargo of UnidadeOrganizacionalService against sample
 * codes. It also checks that ColaboradorDTO equality and hashing depend on matricula alone.
 */
package norlano.websupport.service.corporativo;

import static norlano.websupport.service.corporativo.UnidadeOrganizacionalService.isCoordenadoria;
import static norlano.websupport.service.corporativo.UnidadeOrganizacionalService.isDiretoria;
import static norlano.websupport.service.corporativo.UnidadeOrganizacionalService.isGerencia;
import static norlano.websupport.service.corporativo.UnidadeOrganizacionalService.isSuperintendencia;
import static norlano.websupport.service.corporativo.UnidadeOrganizacionalService.retornarCargo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/**
 * Hierarquia das unidades pelos zeros finais do código de 11 dígitos, e o cargo de cada nível; e os
 * colaboradores lidos do corporativo, iguais pela matrícula.
 */
public class UnidadeOrganizacionalServiceTest {

	@Test
	public void nivelPelosZerosFinais() {
		// Each check is exact, not "at least this level". 20000000000 is a diretoria but fails the
		// superintendência check, and 21000000000 fails the gerência check. 12345678901 has no
		// trailing zeros and matches no level.
		assertTrue(isDiretoria("20000000000"));
		assertTrue(isSuperintendencia("21000000000"));
		assertFalse(isSuperintendencia("20000000000"));
		assertTrue(isGerencia("21001000000"));
		assertFalse(isGerencia("21000000000"));
		assertTrue(isCoordenadoria("12345678000"));
		assertFalse(isCoordenadoria("12345600000"));
		assertFalse(isCoordenadoria("12345678901"));
	}

	@Test
	public void cargoPeloNivelEPelaPresidencia() {
		// 10000000000 has the diretoria shape but gives Presidente. 12300000000 gives Assessor,
		// and a code of no level gives CARGO INVÁLIDO.
		assertEquals("Presidente", retornarCargo("10000000000"));
		assertEquals("Diretor", retornarCargo("20000000000"));
		assertEquals("Assessor", retornarCargo("12300000000"));
		assertEquals("Superintendente", retornarCargo("21000000000"));
		assertEquals("Gerente", retornarCargo("12345600000"));
		assertEquals("Coordenador", retornarCargo("12345678000"));
		assertEquals("CARGO INVÁLIDO", retornarCargo("12345678901"));
	}

	@Test
	public void colaboradoresIguaisPelaMatricula() {
		ColaboradorDTO a = new ColaboradorDTO();
		a.setMatricula(1001);
		ColaboradorDTO b = new ColaboradorDTO();
		b.setMatricula(1001);
		// Two DTOs with only matricula set to 1001 are equal and have the same hash code, so the
		// HashSet keeps one.
		assertEquals(a, b);
		assertEquals(1, new HashSet<>(Arrays.asList(a, b)).size());
	}
}
