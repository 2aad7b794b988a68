/*
 * Checks which character encoding CharacterEncodingFilter leaves on a POST request and its
 * response. JSF Ajax requests and paths under /app/rest get UTF-8, even over a declared
 * ISO-8859-1. Other pages get ISO-8859-1 unless the request already declared an encoding.
 */
package norlano.websupport.web.servlet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class CharacterEncodingFilterTest {

	/**
	 * The Faces-Request header is added only when given, and a null charsetRecebido means the
	 * request declares no encoding. Returns the request and response encodings joined by a space,
	 * read after the filter has run.
	 */
	private static String charset(String uri, String facesRequest, String charsetRecebido) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
		if (facesRequest != null) {
			request.addHeader("Faces-Request", facesRequest);
		}
		request.setCharacterEncoding(charsetRecebido);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new CharacterEncodingFilter().doFilter(request, response, new MockFilterChain());
		return request.getCharacterEncoding() + " " + response.getCharacterEncoding();
	}

	@Test
	public void ajaxERestEmUtf8PaginasEmIso88591() throws Exception {
		assertEquals("UTF-8 UTF-8", charset("/ctx/app/view/x.xhtml", "partial/ajax", null));
		// The REST path overrides the ISO-8859-1 the request declared.
		assertEquals("UTF-8 UTF-8", charset("/ctx/app/rest/c/m.xml", null, "ISO-8859-1"));
		assertEquals("ISO-8859-1 ISO-8859-1", charset("/ctx/app/view/x.xhtml", null, null));
		// um charset já informado pela requisição fica, e a resposta não é mudada
		assertEquals("UTF-8 ISO-8859-1", charset("/ctx/app/view/x.xhtml", null, "UTF-8"));
	}
}
