/*
 * Checks that SSOClienteFilter, when redirecting a start-page request to the SSO login, builds the
 * return URL from the request's own scheme, host and port. An https request on 8443 therefore
 * returns to https. Configuracao is loaded from a map, registered as configuracao, and published
 * through the static SpringContext, which is reset after the test.
 */
package norlano.websupport.web.servlet;

import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.Map;

import norlano.websupport.Configuracao;
import norlano.websupport.SpringContext;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SSOClienteFilterTest {

	@After
	public void limparContexto() {
		new SpringContext().setApplicationContext(null);
	}

	@Test
	public void retornoDaPaginaInicialMantemOHttps() throws Exception {
		Configuracao config = new Configuracao();
		// Only the SSO login address and the system id are configured.
		config.loadPropertiesFromMap(Map.of("app.urlAutenticacaoSSO", "https://sso.exemplo/login", "app.idSistema", "1"));
		StaticApplicationContext ctx = new StaticApplicationContext();
		ctx.getBeanFactory().registerSingleton("configuracao", config);
		ctx.refresh();
		new SpringContext().setApplicationContext(ctx);

		// The URI already includes /exemplo, and the context path set below matches it.
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/exemplo/index.jsp");
		request.setContextPath("/exemplo");
		request.setScheme("https");
		request.setServerName("app.exemplo");
		request.setServerPort(8443);
		MockHttpServletResponse response = new MockHttpServletResponse();
		// executarFluxoSSO is called directly instead of going through doFilter.
		new SSOClienteFilter().executarFluxoSSO(request, response, new MockFilterChain());

		// The redirect is decoded so the embedded return URL can be matched literally.
		String redirect = URLDecoder.decode(response.getRedirectedUrl(), "UTF-8");
		// The return URL points to /app/home under the same context, followed by a cv parameter.
		// The whole redirect is the failure message.
		assertTrue(redirect, redirect.contains("&spring-security-redirect=https://app.exemplo:8443/exemplo/app/home?cv="));
	}
}
