/*
 * Checks the 404 bodies from HttpExceptionMessageFactory.getMessage404. For a page, it returns an
 * HTML template with the context path and year placeholders filled in. For REST, it returns a
 * BaseRetornoDTO with sucesso false and an error text, marshalled as XML or JSON according to the
 * request's extension. The marshallers are registered as xmlMarshaller and jsonMarshaller in a
 * context set on the static SpringContext, which is cleared after each test.
 */
package norlano.websupport.web.servlet.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import norlano.websupport.SpringContext;
import norlano.websupport.web.controller.BaseRetornoDTO;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.oxm.xstream.XStreamMarshaller;

import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;

public class HttpExceptionMessageFactoryTest {

    /**
     * Both marshallers use the same DTO annotations, and the Jettison driver makes XStream write
     * JSON. afterPropertiesSet is called by hand because registerSingleton runs no init callbacks.
     */
    private static XStreamMarshaller marshaller(boolean json) {
        XStreamMarshaller m = new XStreamMarshaller();
        m.setAnnotatedClasses(BaseRetornoDTO.class);
        if (json) {
            m.setStreamDriver(new JettisonMappedXmlDriver());
        }
        m.afterPropertiesSet();
        return m;
    }

    /**
     * Splits the URI /ctx/app + caminho into context path /ctx and servlet path /app, as a real
     * mapping would.
     */
    private static MockHttpServletRequest request(String caminho) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/ctx/app" + caminho);
        request.setContextPath("/ctx");
        request.setServletPath("/app");
        return request;
    }

    @After
    public void limparContexto() {
        new SpringContext().setApplicationContext(null);
    }

    @Test
    public void html404PreencheContextPathEAno() {
        String html = HttpExceptionMessageFactory.getMessage404(request("/pagina.xhtml"), false);

        assertTrue(html.contains("Página não encontrada"));
        // The stylesheet link starts with /ctx/app, taken from the request's context and servlet
        // paths.
        assertTrue(html.contains("href=\"/ctx/app/javax.faces.resource/base/css/template.css\""));
        // No placeholder may be left in the output.
        assertFalse(html.contains("{CONTEXT_PATH}") || html.contains("{ANO}"));
    }

    @Test
    public void rest404EscolheXmlOuJsonPelaExtensao() {
        StaticApplicationContext ctx = new StaticApplicationContext();
        ctx.getBeanFactory().registerSingleton("xmlMarshaller", marshaller(false));
        ctx.getBeanFactory().registerSingleton("jsonMarshaller", marshaller(true));
        ctx.refresh();
        new SpringContext().setApplicationContext(ctx);

        // The second argument true selects the REST form, and the .xml or .json extension chooses
        // the marshaller.
        String xml = HttpExceptionMessageFactory.getMessage404(request("/rest/cliente.xml"), true);
        String json = HttpExceptionMessageFactory.getMessage404(request("/rest/cliente.json"), true);

        assertEquals("<retorno><sucesso>false</sucesso>"
                + "<descricaoErro>A operação solicitada não existe em nossos servidores.</descricaoErro></retorno>",
                xml.replaceAll("<\\?xml[^>]*\\?>", "").replaceAll(">\\s+<", "><").trim());
        // Jettison writes the boolean unquoted and nests the fields in a retorno object, the same
        // root as the XML.
        assertEquals("{\"retorno\":{\"sucesso\":false,"
                + "\"descricaoErro\":\"A operação solicitada não existe em nossos servidores.\"}}", json);
    }
}
