package norlano.exemplo;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FilenameUtils;
import org.springframework.mail.SimpleMailMessage;

import norlano.websupport.web.bean.Bean;
import norlano.websupport.web.bean.administracao.BaseFilaEmailBean;

/**
 * Tela da fila de e-mails (/app/filaEmail). O envio da tela da biblioteca vai em HTML, com o anexo
 * como stream; o envio em texto simples grava o anexo num arquivo e o anexa como arquivo.
 */
@SuppressWarnings("serial")
@Bean
public class FilaEmailBean extends BaseFilaEmailBean {

	public void enviarTexto() throws Exception {
		SimpleMailMessage m = new SimpleMailMessage();
		m.setTo(getDestinatarios().split(","));
		m.setSubject(getAssunto());
		m.setText(getTexto());
		File arquivo = null;
		if (getAnexo() != null) {
			arquivo = new File(Files.createTempDirectory("anexo").toFile(), FilenameUtils.getName(getAnexo().getFileName()));
			Files.write(arquivo.toPath(), getAnexo().getContents());
		}
		getEmailService().enviar(m, false, arquivo);
		setDestinatarios(null);
		setAssunto(null);
		setTexto(null);
		setAnexo(null);
		addInfo("O e-mail foi adicionado na fila de envio");
		atualizar();
	}
}
