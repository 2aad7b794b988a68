package norlano.stubs;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Stand-in (stubs/): sobe, junto com a aplicação de exemplo, os substitutos dos servidores
 * externos que não existem aqui. Por ora, o servidor SMTP (GreenMail em 127.0.0.1, porta da
 * propriedade de sistema smtp.port, 3025 se ausente).
 * Serviço de segurança e SSO: {@link SegurancaStub}, em /stub/seguranca/*, com o banco SEGURANCA em H2.
 */
public class Stubs implements ServletContextListener {

	private GreenMail smtp;

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		smtp = new GreenMail(new ServerSetup(Integer.getInteger("smtp.port", 3025), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		sce.getServletContext().setAttribute(GreenMail.class.getName(), smtp);
		// serviços corporativo e do RH, em /exemplo/stub/corporativo e /exemplo/stub/rhweb
		CorporativoStub.registrar(sce.getServletContext());
		SegurancaStub.iniciar(sce.getServletContext());
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		smtp.stop();
	}
}
