/*
 * Drives the e-mail queue page through PaginaJsf, posting the form with and without an attachment,
 * then checks the message that reached the GreenMail SMTP server or the counters and error list
 * the page shows. Sending is asynchronous, so recebida polls the GreenMail inbox found in the
 * servlet context, and aguardar reloads the page until a predicate holds; both give up after 100
 * tries 100 ms apart, about ten seconds. contador reads a numeric counter out of the page HTML,
 * and partes flattens a multipart message so the body and attachment can be taken by position.
 */
package norlano.exemplo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message.RecipientType;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;

import com.icegreen.greenmail.util.GreenMail;

import norlano.websupport.SpringContext;

/**
 * E-mails enviados pela tela da fila (/app/filaEmail) chegam ao servidor SMTP do exemplo
 * (GreenMail), e a tela conta os envios e as falhas.
 */
public class FilaEmailTest {

	/**
	 * Runs once before any test of the class.
	 */
	@BeforeClass
	public static void iniciar() throws Exception {
		ExemploServidor.iniciar();
	}

	@Test
	public void htmlComAnexoPorStreamChegaAoSmtpEATelaConta() throws Exception {
		PaginaJsf tela = new PaginaJsf("/app/filaEmail");
		// The counter is read from a fresh GET before sending, so the final check compares with
		// the value at the start rather than a fixed number that other tests on the same server
		// could already have raised.
		int sucessos = contador(ExemploServidor.get("/app/filaEmail").body(), "totalSucessos");
		// nanoTime makes the subject unique, so recebida picks this message and not an earlier one
		// in the shared inbox.
		String assunto = "Pedido " + System.nanoTime();
		String pagina = tela.enviarComArquivo("form1:anexo", "pedido.txt", "itens do pedido".getBytes(StandardCharsets.UTF_8), "form1", "form1",
				"form1:destinatarios", "ana@exemplo.example, rui@exemplo.example", "form1:assunto", assunto,
				"form1:texto", "<b>Pedido aprovado</b>", "form1:enviar", "Enviar em HTML").body();
		assertTrue(pagina, pagina.contains("O e-mail foi adicionado na fila de envio"));

		MimeMessage m = recebida(assunto);
		// Both comma-separated addresses must arrive as separate TO recipients, in the order
		// typed.
		assertEquals("[ana@exemplo.example, rui@exemplo.example]", Arrays.toString(m.getRecipients(RecipientType.TO)));
		assertEquals("Sistemas Exemplo <noreply@sistemas.example>", m.getFrom()[0].toString());
		// Index 0 is the message text and index 1 the attachment, in the order partes walks the
		// multipart.
		List<Part> partes = partes(m);
		assertTrue(partes.get(0).isMimeType("text/html"));
		assertEquals("<b>Pedido aprovado</b>", partes.get(0).getContent());
		assertEquals("pedido.txt", partes.get(1).getFileName());
		assertEquals("itens do pedido", IOUtils.toString(partes.get(1).getInputStream(), StandardCharsets.UTF_8));

		// The success counter changes after delivery, so the page is polled until it is strictly
		// greater than the value taken before sending.
		aguardar(p -> contador(p, "totalSucessos") > sucessos);
	}

	@Test
	public void destinatariosVaziosMostramOErroNoCampo() throws Exception {
		PaginaJsf tela = new PaginaJsf("/app/filaEmail");
		// Only the recipients field is sent, empty; tela.html holds the response because enviar
		// stores each body it receives.
		tela.enviar("form1", "form1", "form1:destinatarios", "", "form1:enviar", "Enviar em HTML");
		assertTrue(tela.html, tela.html.contains("Destinatários: Erro de validação: o valor é necessário."));
	}

	@Test
	public void textoSimplesComAnexoPorArquivo() throws Exception {
		PaginaJsf tela = new PaginaJsf("/app/filaEmail");
		String assunto = "Aviso " + System.nanoTime();
		// Raw bytes rather than text, so the attachment is compared byte for byte with
		// assertArrayEquals.
		byte[] anexo = {1, 2, 3, 4};
		// The enviarTexto button sends as plain text, so the HTML tags in the body must arrive
		// literally inside a text/plain part.
		tela.enviarComArquivo("form1:anexo", "dados.bin", anexo, "form1", "form1", "form1:destinatarios", "rui@exemplo.example",
				"form1:assunto", assunto, "form1:texto", "<b>sem HTML</b>", "form1:enviarTexto", "Enviar em texto simples");

		List<Part> partes = partes(recebida(assunto));
		assertTrue(partes.get(0).isMimeType("text/plain"));
		assertEquals("<b>sem HTML</b>", partes.get(0).getContent());
		assertEquals("dados.bin", partes.get(1).getFileName());
		assertArrayEquals(anexo, IOUtils.toByteArray(partes.get(1).getInputStream()));
	}

	@Test
	public void falhaNoEnvioEContadaEFicaNosUltimosErros() throws Exception {
		PaginaJsf tela = new PaginaJsf("/app/filaEmail");
		int erros = contador(ExemploServidor.get("/app/filaEmail").body(), "totalErros");
		// "fulano@" passes the page's required check but has no domain, so the failure comes from
		// the queued send, not from form validation.
		tela.enviar("form1", "form1", "form1:destinatarios", "fulano@", "form1:assunto", "Sem destino", "form1:texto", "x", "form1:enviar", "Enviar em HTML");

		// The page lists each failed message with its fields in this form; polling waits until
		// this one appears.
		String pagina = aguardar(p -> p.contains("to=fulano@; cc=; bcc=; sentDate=null; subject=Sem destino; text=null"));
		assertTrue(pagina, pagina.contains("AddressException: Missing domain"));
		assertTrue(contador(pagina, "totalErros") > erros);
	}

	private static int contador(String pagina, String id) {
		// Matches an element with id "form1:<id>" whose text is digits only, e.g.
		// id="form1:totalErros">3< gives 3; a missing counter fails with the page as message.
		Matcher m = Pattern.compile("id=\"form1:" + id + "\">(\\d+)<").matcher(pagina);
		assertTrue(pagina, m.find());
		return Integer.parseInt(m.group(1));
	}

	/** Abre a tela da fila até ela mostrar o esperado (o envio é assíncrono). */
	private static String aguardar(Predicate<String> esperado) throws Exception {
		String pagina = null;
		for (int i = 0; i < 100; i++) {
			pagina = ExemploServidor.get("/app/filaEmail").body();
			if (esperado.test(pagina)) {
				return pagina;
			}
			Thread.sleep(100);
		}
		// After about ten seconds without a match, the last page loaded is the failure message.
		throw new AssertionError(pagina);
	}

	private static MimeMessage recebida(String assunto) throws Exception {
		WebApplicationContext ctx = (WebApplicationContext) SpringContext.getContext();
		// The GreenMail instance is kept as a servlet context attribute named after its class.
		GreenMail smtp = (GreenMail) ctx.getServletContext().getAttribute(GreenMail.class.getName());
		for (int i = 0; i < 100; i++) {
			// getReceivedMessages returns everything received so far, so each pass rescans from
			// the first message.
			for (MimeMessage m : smtp.getReceivedMessages()) {
				if (assunto.equals(m.getSubject())) {
					return m;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("o e-mail " + assunto + " não chegou");
	}

	/** As partes finais da mensagem, em ordem: o texto e depois os anexos. */
	private static List<Part> partes(Part p) throws Exception {
		List<Part> partes = new ArrayList<>();
		// Nested multiparts are flattened depth first, so the list keeps the order of the parts in
		// the message.
		if (p.getContent() instanceof Multipart) {
			Multipart mp = (Multipart) p.getContent();
			for (int i = 0; i < mp.getCount(); i++) {
				partes.addAll(partes(mp.getBodyPart(i)));
			}
		} else {
			partes.add(p);
		}
		return partes;
	}
}
