/*
 * Tests Configuracao built from a one-entry map: exact double parsing, batch detection from
 * "app.ambiente", and properties surviving a Java serialization round trip.
 */
package norlano.websupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;

import org.junit.Test;

public class ConfiguracaoTest {

	private static Configuracao configuracao(String chave, String valor) {
		Configuracao c = new Configuracao();
		c.loadPropertiesFromMap(Collections.singletonMap(chave, valor));
		return c;
	}

	@Test
	public void getDoubleLeEmPrecisaoDupla() {
		// A delta of 0 demands exactly the double that "0.1" parses to.
		assertEquals(0.1, configuracao("x", "0.1").getDouble("x"), 0);
	}

	@Test
	public void batchQuandoOAmbienteContemBatch() {
		assertTrue(configuracao("app.ambiente", "producaoBatch").isBatch());
		// Both an empty ambiente and no property at all must not count as batch.
		assertFalse(configuracao("app.ambiente", "").isBatch());
		assertFalse(new Configuracao().isBatch());
	}

	@Test
	public void copiaSerializadaLeAsPropriedades() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(configuracao("x", "1"));
		// Deserializes the bytes into a separate copy, which must still answer "x".
		Configuracao copia = (Configuracao) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("1", copia.get("x"));
	}
}
