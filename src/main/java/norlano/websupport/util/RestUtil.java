package norlano.websupport.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.w3c.dom.Document;

/**
 * Consulta a webservices REST que retornam XML.
 */
public class RestUtil {

	/**
	 * Só lê bytes: o texto e o documento são obtidos em RetornoXml.
	 */
	private static final RestTemplate restTemplate = new RestTemplate(
			Collections.<HttpMessageConverter<?>>singletonList(new ByteArrayHttpMessageConverter()));

	/**
	 * Faz um GET na URL. Cada {nome} da URL é trocado, em ordem, pelo valor correspondente de
	 * uriVariables, codificado para URL.
	 */
	public static RetornoXml getXml(String urlTemplate, Object... uriVariables) {
		ResponseEntity<byte[]> resposta = restTemplate.getForEntity(urlTemplate, byte[].class, uriVariables);
		return new RetornoXml(resposta.getBody(), resposta.getHeaders().getContentType());
	}

	/**
	 * XML retornado por um webservice. O documento só é interpretado na primeira consulta XPath.
	 */
	public static class RetornoXml extends XmlUtil.LeitorXml {

		private byte[] conteudo;
		private String xmlString;
		private Document documento;

		RetornoXml(byte[] conteudo, MediaType tipo) {
			super(null);
			this.conteudo = conteudo;
			// Como o conversor de texto do RestTemplate: sem charset no Content-Type, vale ISO-8859-1.
			Charset charset = tipo != null && tipo.getCharset() != null ? tipo.getCharset() : StandardCharsets.ISO_8859_1;
			this.xmlString = conteudo == null ? null : new String(conteudo, charset);
		}

		/**
		 * O texto do XML, como recebido.
		 */
		public String getXmlString() {
			return xmlString;
		}

		@Override
		Document getDocumento() {
			// Lido dos bytes, para o parser respeitar o encoding declarado no próprio XML.
			if (documento == null) {
				documento = XmlUtil.lerDocumento(new ByteArrayInputStream(conteudo));
			}
			return documento;
		}
	}
}
