/*
 * Sends e-mail through Spring's JavaMailSender, normally off the caller's thread. Each enviar
 * overload builds or wraps a message and its attachments and ends in the asynchronous enviar,
 * which hands a task to mailExecutor. Each task waits the configured interval, calls
 * enviarSincrono, and then increments a success or error counter. Failures go to the log, with the
 * message body removed, and into a bounded newest-first list that monitoring getters expose
 * together with start and last-run dates.
 */
package norlano.websupport.service;

import norlano.websupport.exception.ExceptionHelper;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.dozer.DozerBeanMapper;
import org.dozer.Mapper;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Service
public class EmailService extends BaseService {

	/**
	 * Newest errors come first; the list stays null until the first failure and holds at most 101
	 * entries.
	 */
	private LinkedList<LogDTO> ultimosErros;
	private int totalErros;
	private int totalSucessos;
	private Date dataInicioServico;
	private Date dataUltimoProcessamento;

	@Inject	private transient JavaMailSender mailSender;
	@Inject	private transient ThreadPoolTaskExecutor mailExecutor;

	@PostConstruct protected void init() {
		dataInicioServico = new Date();
	}
	
	public void enviar(String para, String assunto, String texto, boolean isHTML) {
		SimpleMailMessage m = new SimpleMailMessage();
		// Addresses are split on commas only; spaces around them are kept.
		m.setTo(para.split(","));
		m.setSubject(assunto);
		m.setText(texto);
		enviar(m, isHTML, null);
	}

	public void enviar(SimpleMailMessage mensagem, boolean isHTML, InputStream anexo, String nomeAnexo) {
		if (anexo != null) {
			enviar(mensagem, new Anexo[] {new Anexo(anexo, nomeAnexo)}, isHTML);
		} else {
			enviar(mensagem, null, isHTML);
		}
	}

	public void enviar(SimpleMailMessage mensagem, boolean isHTML) {
		enviar(mensagem, null, isHTML);
	}
	
	public void enviar(SimpleMailMessage mensagem, boolean isHTML, File anexo) {
		if (anexo != null) {
			enviar(mensagem, new Anexo[] {new Anexo(anexo)}, isHTML);
		} else {
			enviar(mensagem, null, isHTML);
		}
	}
	
	/**
	 * Returns as soon as the task is queued, so send errors never reach the caller and show up
	 * only in the counters and the error list.
	 */
	public void enviar(final SimpleMailMessage mensagem, final Anexo[] anexos, final boolean isHTML) {
		mailExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				int dormirMillis = 0;
				if (configuracao.exists("app.mail.intervaloSegundos")) {
					// The setting is in seconds; for example, 3 gives a 3000 ms pause before each
					// send, taken on the executor thread.
					dormirMillis = configuracao.getInt("app.mail.intervaloSegundos") * 1000;
				}
				if (dormirMillis > 0) {
					try {
						Thread.sleep(dormirMillis);
					} catch (InterruptedException e) {
					}
				}

				try {
					// Set at the start of each attempt, whether or not the send succeeds.
					dataUltimoProcessamento = new Date();
					enviarSincrono(mensagem, anexos, isHTML);
					synchronized (EmailService.this) {
						totalSucessos++;
					}
				} catch (Exception e) {
					synchronized (EmailService.this) {
						totalErros++;
					}
					Mapper m = new DozerBeanMapper();
					// The copy with its text cleared keeps the message body out of the log, while
					// the addresses and subject stay.
					SimpleMailMessage clone = m.map(mensagem, SimpleMailMessage.class);
					clone.setText(null);
					log.error("Falha ao enviar e-mail: " + clone, e);
					logErro("Falha ao enviar e-mail: " + clone + "\n\n" + e.toString());
				}
			}
		});
		// Reports the pool load just after this task was queued.
		log.info("[EMAIL] Processando: " + mailExecutor.getActiveCount() + " Fila: " + mailExecutor.getThreadPoolExecutor().getQueue().size());
	}

	public void enviarSincrono(final SimpleMailMessage mensagem, final Anexo[] anexos, final boolean isHTML) {
		try {		
			MimeMessage message = mailSender.createMimeMessage();
	
			// A multipart message is created only when there is at least one attachment.
			MimeMessageHelper helper = new MimeMessageHelper(message,anexos!=null && anexos.length>0);
			if (Strings.isNullOrEmpty(mensagem.getFrom())) {
				helper.setFrom("Sistemas Exemplo <noreply@sistemas.example>");
			} else {
				helper.setFrom(mensagem.getFrom());
			}
			helper.setTo(mensagem.getTo());
			
			//destinatários copiados ocultos
			if (mensagem.getBcc() != null) {
				helper.setBcc(mensagem.getBcc());
			}
			
			//destinatários copiados
			if (mensagem.getCc() != null) {
				helper.setCc(mensagem.getCc());
			}
			
			if (!Strings.isNullOrEmpty(mensagem.getReplyTo())) {
				helper.setReplyTo(mensagem.getReplyTo());
			}
			helper.setSubject(mensagem.getSubject());
			// Without a date on the message, the send time is used.
			if (mensagem.getSentDate() == null) {
				helper.setSentDate(new Date());
			} else {
				helper.setSentDate(mensagem.getSentDate());
			}
			helper.setText(mensagem.getText(), isHTML);
	
			if (anexos != null) {
				for (Anexo a : anexos) {
					String nome = a.getNomeAnexo();
					InputStream binario = a.getBinario();
					// When a file is set, its name and contents replace the stream and name.
					if (a.getFile() != null) {
						nome = a.getFile().getName();
						binario = new FileInputStream(a.getFile());
					}
					try {
						// Each attachment is read fully into memory before it is added.
						helper.addAttachment(nome, new ByteArrayResource(IOUtils.toByteArray(binario)));
					} finally {
						//fecha apenas o arquivo aberto aqui
						if (a.getFile() != null) {
							binario.close();
						}
					}
				}
			}
			
			mailSender.send(message);	
		} catch (Exception e) {
			ExceptionHelper.rethrow(e);
		}
	}
	
	private synchronized void logErro(String erro) {
		if (ultimosErros == null) {
			ultimosErros = new LinkedList<EmailService.LogDTO>();
		}
		// Trims to 100 before inserting, so the list reaches at most 101 entries; for example, at
		// 101 one entry is dropped and then one is added.
		while (ultimosErros.size() > 100) {
			ultimosErros.removeLast();
		}
		ultimosErros.add(0, new LogDTO(new Date(), erro));
	}
	
	public Date getDataInicioServico() {
		return dataInicioServico;
	}

	public Date getDataUltimoProcessamento() {
		return dataUltimoProcessamento;
	}

	public int getTotalErros() {
		return totalErros;
	}

	public int getTotalSucessos() {
		return totalSucessos;
	}
	
	/**
	 * Returns null if nothing has failed yet; otherwise a read-only copy, so later errors do not
	 * change the caller's list.
	 */
	public synchronized List<LogDTO> getUltimosErros() {
		if (ultimosErros == null) {
			return null;
		} else {
			return Collections.unmodifiableList(new LinkedList<LogDTO>(ultimosErros));
		}
	}



	public static class LogDTO {
		private Date data;
		private String mensagem;
		
		public LogDTO(Date data, String mensagem) {
			this.data = data;
			this.mensagem = mensagem;
		}
		public Date getData() {
			return data;
		}
		public String getMensagem() {
			return mensagem;
		}
	}
	
	/**
	 * Holds either a file, whose name is used when sending, or a stream together with a name.
	 */
	public static class Anexo {
		private File file;
		private InputStream binario;
		private String nomeAnexo;
		
		public Anexo(InputStream binario, String nomeAnexo) {
			this.binario = binario;
			this.nomeAnexo = nomeAnexo;
		}
		
		public Anexo(File file) {
			this.file = file;
		}
		
		public File getFile() {
			return file;
		}

		public InputStream getBinario() {
			return binario;
		}

		public String getNomeAnexo() {
			return nomeAnexo;
		}
	}
}
