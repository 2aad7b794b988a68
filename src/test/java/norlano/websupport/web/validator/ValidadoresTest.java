/*
 * Calls the JSF validators and converters directly, with null context and component. It checks the
 * values they accept or return and the summary of the FacesMessage in each rejection. Both recusa
 * overloads apply that check: the call must throw the exception type for its kind, or the test
 * fails with the input as the message.
 */
package norlano.websupport.web.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.faces.convert.Converter;
import javax.faces.convert.ConverterException;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

import org.junit.Test;

import norlano.websupport.web.converter.CnpjConverter;
import norlano.websupport.web.converter.CpfConverter;

/**
 * Dígitos verificadores de CPF e CNPJ e formato de e-mail pelos validadores; máscara e tamanho
 * pelos conversores.
 */
public class ValidadoresTest {

	private static void recusa(Validator v, String valor, String mensagem) {
		try {
			v.validate(null, null, valor);
			fail(valor);
		} catch (ValidatorException e) {
			assertEquals(mensagem, e.getFacesMessage().getSummary());
		}
	}

	private static void recusa(Converter c, String valor, String mensagem) {
		try {
			c.getAsObject(null, null, valor);
			fail(valor);
		} catch (ConverterException e) {
			assertEquals(mensagem, e.getFacesMessage().getSummary());
		}
	}

	@Test
	public void validadoresConferemDigitosEFormato() {
		Validator cpf = new CpfValidator(), cnpj = new CnpjValidator(), email = new EmailValidator();
		for (Validator v : new Validator[] { cpf, cnpj, email }) {
			// vazio passa: o campo obrigatório é outra regra
			v.validate(null, null, null);
			v.validate(null, null, "");
		}
		// 11144477735 has correct check digits, and the masked form is also accepted.
		cpf.validate(null, null, "11144477735");
		cpf.validate(null, null, "111.444.777-35");
		// A wrong last digit, all digits repeated and ten digits are each rejected with the same
		// message.
		recusa(cpf, "11144477736", "CPF inválido");
		recusa(cpf, "11111111111", "CPF inválido");
		recusa(cpf, "1114447773", "CPF inválido");
		cnpj.validate(null, null, "11.222.333/0001-81");
		recusa(cnpj, "11222333000182", "CNPJ inválido");
		// All zeros is rejected for CNPJ, just as repeated ones are for CPF.
		recusa(cnpj, "00000000000000", "CNPJ inválido");
		email.validate(null, null, "nome.sobrenome@empresa.com.br");
		recusa(email, "nome@empresa", "E-Mail inválido");
		// A single space is not treated as empty, as "" was above, and is rejected as a malformed
		// e-mail.
		recusa(email, " ", "E-Mail inválido");
	}

	@Test
	public void conversoresTiramEPoemAMascara() {
		Converter cpf = new CpfConverter(), cnpj = new CnpjConverter();
		assertEquals("11144477735", cpf.getAsObject(null, null, "111.444.777-35"));
		assertEquals("111.444.777-35", cpf.getAsString(null, null, "11144477735"));
		// Ten digits left after removing the mask fail conversion with a length message, which
		// differs from the validator's generic one.
		recusa(cpf, "111.444.777-3", "O campo CPF deve possuir 11 dígitos");
		assertEquals("11222333000181", cnpj.getAsObject(null, null, "11.222.333/0001-81"));
		assertEquals("11.222.333/0001-81", cnpj.getAsString(null, null, "11222333000181"));
		recusa(cnpj, "1122233300018", "O campo CNPJ deve possuir 14 dígitos");
		// o que não tem o tamanho volta como veio
		assertEquals("123", cpf.getAsString(null, null, "123"));
	}
}
