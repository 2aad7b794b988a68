package norlano.websupport.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CnpjUtilTest {

	@Test
	public void aceitaDigitosVerificadoresCorretosComOuSemFormatacao() {
		assertTrue(CnpjUtil.isValido("11222333000181"));
		assertTrue(CnpjUtil.isValido("11.222.333/0001-81"));
		// Resto menor que 2 dá dígito 0.
		assertTrue(CnpjUtil.isValido("10.000.000/0003-07"));
	}

	@Test
	public void recusaDigitoErradoRepetidosETamanhoErrado() {
		assertFalse(CnpjUtil.isValido("11222333000182"));
		assertFalse(CnpjUtil.isValido("11.222.333/0001-18"));
		// 00.000.000/0000-00 passa no cálculo dos dígitos, mas não é um CNPJ.
		assertFalse(CnpjUtil.isValido("00000000000000"));
		assertFalse(CnpjUtil.isValido("1122233300018"));
	}
}
