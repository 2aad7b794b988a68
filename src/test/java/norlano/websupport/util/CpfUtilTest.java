package norlano.websupport.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CpfUtilTest {

	@Test
	public void aceitaDigitosVerificadoresCorretosComOuSemFormatacao() {
		assertTrue(CpfUtil.isValido("52998224725"));
		assertTrue(CpfUtil.isValido("529.982.247-25"));
		// Resto menor que 2 dá dígito 0.
		assertTrue(CpfUtil.isValido("98765432100"));
	}

	@Test
	public void recusaDigitoErradoRepetidosETamanhoErrado() {
		assertFalse(CpfUtil.isValido("52998224724"));
		assertFalse(CpfUtil.isValido("529.982.247-52"));
		// 111.111.111-11 passa no cálculo dos dígitos, mas não é um CPF.
		assertFalse(CpfUtil.isValido("11111111111"));
		assertFalse(CpfUtil.isValido("5299822472"));
		assertFalse(CpfUtil.isValido("5299822472a"));
	}
}
