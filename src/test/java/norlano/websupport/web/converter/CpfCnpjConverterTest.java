/*
 * Checks CpfCnpjConverter, which picks a CPF or CNPJ converter by digit count: 11 digits are
 * formatted as a CPF and 14 as a CNPJ. getAsObject strips the mask back to digits. The two
 * delegates are set by reflection before each test, and null is passed for the JSF context and
 * component.
 */
package norlano.websupport.web.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.faces.convert.ConverterException;

import org.junit.Before;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

public class CpfCnpjConverterTest {

	private final CpfCnpjConverter converter = new CpfCnpjConverter();

	@Before
	public void injetarDelegados() {
		// The field names must match CpfCnpjConverter's cpfConverter and cnpjConverter, or
		// setField throws.
		ReflectionTestUtils.setField(converter, "cpfConverter", new CpfConverter());
		ReflectionTestUtils.setField(converter, "cnpjConverter", new CnpjConverter());
	}

	@Test
	public void formataPeloNumeroDeDigitos() {
		assertEquals("123.456.789-01", converter.getAsString(null, null, "12345678901"));
		// An already masked CPF gives the same result, so the digit count ignores the mask.
		assertEquals("123.456.789-01", converter.getAsString(null, null, "123.456.789-01"));
		assertEquals("12.345.678/0001-95", converter.getAsString(null, null, "12345678000195"));
	}

	@Test
	public void converteParaDigitosPeloNumeroDeDigitos() {
		assertEquals("12345678901", converter.getAsObject(null, null, "12345678901"));
		assertEquals("12345678000195", converter.getAsObject(null, null, "12345678000195"));
		// o valor formatado pelo getAsString volta aos dígitos
		assertEquals("12345678901", converter.getAsObject(null, null, "123.456.789-01"));
		assertEquals("12345678000195", converter.getAsObject(null, null, "12.345.678/0001-95"));
		try {
			// Six digits match neither length, so a ConverterException is thrown with the summary
			// checked below.
			converter.getAsObject(null, null, "123.456");
			fail();
		} catch (ConverterException e) {
			assertEquals("O campo CPF/CNPJ possuir 11 ou 14 dígitos", e.getFacesMessage().getSummary());
		}
	}
}
