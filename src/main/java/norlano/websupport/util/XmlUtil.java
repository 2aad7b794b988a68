package norlano.websupport.util;

import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Leitura de documentos XML por expressões XPath.
 */
public class XmlUtil {

	/**
	 * Lê todo o stream como um documento XML.
	 */
	public static LeitorXml criar(InputStream is) {
		return new LeitorXml(lerDocumento(is));
	}

	static Document lerDocumento(InputStream is) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		} catch (Exception e) {
			throw new RuntimeException("Falha ao ler o documento XML", e);
		}
	}

	/**
	 * Consultas XPath sobre um documento XML.
	 */
	public static class LeitorXml {

		private Document documento;

		LeitorXml(Document documento) {
			this.documento = documento;
		}

		Document getDocumento() {
			return documento;
		}

		/**
		 * Texto do primeiro nó encontrado, ou "" se nenhum nó for encontrado.
		 */
		public String getString(String xpath) {
			return (String) avaliar(xpath, XPathConstants.STRING);
		}

		/**
		 * Nós encontrados, em ordem no documento; lista vazia se nenhum.
		 */
		public NodeList getNodeList(String xpath) {
			return (NodeList) avaliar(xpath, XPathConstants.NODESET);
		}

		private Object avaliar(String xpath, QName tipoRetorno) {
			try {
				return XPathFactory.newInstance().newXPath().evaluate(xpath, getDocumento(), tipoRetorno);
			} catch (XPathExpressionException e) {
				throw new IllegalArgumentException("Expressão XPath inválida: " + xpath, e);
			}
		}
	}
}
