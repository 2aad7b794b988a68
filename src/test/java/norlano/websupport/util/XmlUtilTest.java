/*
 * Checks XmlUtil's reader over a small UTF-8 user document. getString returns the text found at an
 * XPath expression, and getNodeList returns the matching nodes in document order. The reader is
 * built from the bytes of USUARIO for each test instance. Neither method fails on a path that
 * matches nothing.
 */
package norlano.websupport.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.w3c.dom.NodeList;

public class XmlUtilTest {

	private static final String USUARIO = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<usuario><nome>João da Silva</nome><cpf>52998224725</cpf>"
			+ "<permissoes><permissao>PERMISSAO_A</permissao><permissao>PERMISSAO_B</permissao></permissoes>"
			+ "</usuario>";

	/**
	 * Encoded as UTF-8 to match the XML declaration, so João is read back intact.
	 */
	private final XmlUtil.LeitorXml leitor = XmlUtil.criar(
			new ByteArrayInputStream(USUARIO.getBytes(StandardCharsets.UTF_8)));

	@Test
	public void leTextoPorXPath() {
		assertEquals("João da Silva", leitor.getString("/usuario/nome"));
		assertEquals("52998224725", leitor.getString("/usuario/cpf"));
		// There is no matricula element, and getString returns an empty string rather than null.
		assertEquals("", leitor.getString("/usuario/matricula"));
	}

	@Test
	public void leNosPorXPathEmOrdem() {
		NodeList permissoes = leitor.getNodeList("/usuario/permissoes/permissao");
		assertEquals(2, permissoes.getLength());
		// Each permissao element's text is its first child node.
		assertEquals("PERMISSAO_A", permissoes.item(0).getFirstChild().getNodeValue());
		assertEquals("PERMISSAO_B", permissoes.item(1).getFirstChild().getNodeValue());
		// A path with no match gives an empty list, not null.
		assertEquals(0, leitor.getNodeList("/usuario/grupos/grupo").getLength());
	}
}
