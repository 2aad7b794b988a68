/*
 * Checks that BaseServiceApiBean, with filter "*", lists a BaseService bean found through the
 * static SpringContext even when its class is nested. It also checks that each method is rendered
 * as an HTML signature with the name in bold. The context is set on a static holder and reset to
 * null after the test.
 */
package norlano.websupport.web.bean.administracao;

import static org.junit.Assert.assertEquals;

import norlano.websupport.SpringContext;
import norlano.websupport.service.BaseService;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;

public class BaseServiceApiBeanTest {

	/** Serviço declarado dentro de outra classe: o .class dele é BaseServiceApiBeanTest$ClienteService. */
	@SuppressWarnings("serial")
	public static class ClienteService extends BaseService {
		public String consultar(String nome) {
			return nome;
		}
	}

	@After
	public void limparContexto() {
		new SpringContext().setApplicationContext(null);
	}

	@Test
	public void servicoAninhadoEntraNoRelatorio() {
		StaticApplicationContext ctx = new StaticApplicationContext();
		// The bean name clienteService becomes the key of the report map read below.
		ctx.getBeanFactory().registerSingleton("clienteService", new ClienteService());
		ctx.refresh();
		new SpringContext().setApplicationContext(ctx);

		BaseServiceApiBean bean = new BaseServiceApiBean();
		bean.setFiltro("*");
		bean.iniciar();

		// Types appear as simple names, and the parameter keeps its name.
		assertEquals("String <b>consultar</b>(String nome)",
				bean.getMapPorServico().get("clienteService").get(0).getMethodHtmlSignature());
	}
}
