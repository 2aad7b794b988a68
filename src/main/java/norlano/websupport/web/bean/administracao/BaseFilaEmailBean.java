/*
 * Backs an admin page that shows the state of the mail sending executor and lets an operator
 * compose a message with an optional attachment and pass it to EmailService. atualizar copies
 * point-in-time figures from the injected ThreadPoolTaskExecutor and the totals, dates and recent
 * errors from EmailService into fields the page reads through getters. enviar builds a
 * SimpleMailMessage from the form fields, hands it to EmailService, clears the form and calls
 * atualizar so the page gets fresh figures. handleFileUpload stores the upload in anexo, so the
 * file must be uploaded before enviar for it to be attached.
 */
package norlano.websupport.web.bean.administracao;

import norlano.websupport.service.EmailService;
import norlano.websupport.web.bean.BaseBean;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class BaseFilaEmailBean extends BaseBean {
    @Inject
    private EmailService emailService;
    
    @Inject
    private ThreadPoolTaskExecutor mailExecutor;
    
    /**
     * Snapshot fields from here to ultimosErros are written only by atualizar (or their setters)
     * and are not kept in sync with the executor or service between calls.
     */
    private Integer emProcessamento;
    private Integer emFila;
    private Integer pool;
    private Integer totalErros;
    private Integer totalSucessos;
    private Date dataInicioServico;
    private Date dataUltimoProcessamento;
    /**
     * Form input: one string of comma-separated addresses, split in enviar.
     */
    private String destinatarios;
    private String assunto;
    private String texto;
    private UploadedFile anexo;
    private List<EmailService.LogDTO> ultimosErros;
    
    public void enviar() {
        SimpleMailMessage m = new SimpleMailMessage();
        // destinatarios must be non-null or split throws NullPointerException; pieces are not
        // trimmed, so "a@x, b@y" yields " b@y" with its leading space.
        m.setTo(destinatarios.split(","));
        m.setSubject(assunto);
        m.setText(texto);
        
        // With an upload, its bytes go to the service as an in-memory stream along with the
        // original file name; without one, both stream and name are passed as null.
        if (anexo != null) {
            emailService.enviar(m, true, new ByteArrayInputStream(anexo.getContents()), anexo.getFileName());
        } else {
            emailService.enviar(m, true, null, null);
        }
        
        // Clearing the fields returns the form blank after a send and stops the same attachment
        // going out with the next message.
        destinatarios = null;
        assunto = null;
        texto = null;
        anexo = null;
        
        addInfo("O e-mail foi adicionado na fila de envio");
        // Refreshing after the send lets the counters include the message just handed over, before
        // form1 is updated.
        atualizar();
        update("form1");
    }
    
    /**
     * Running after injection fills the figures once before the page first reads the getters;
     * enviar also calls it directly.
     */
    @PostConstruct
    public void atualizar() {
        // getActiveCount counts threads currently running a task, while the queue size counts
        // tasks waiting for a free thread.
        emProcessamento = mailExecutor.getActiveCount();
        emFila = mailExecutor.getThreadPoolExecutor().getQueue().size();
        // Reports the configured maximum pool size, not the number of threads currently alive.
        pool = mailExecutor.getMaxPoolSize();
        totalErros = emailService.getTotalErros();
        totalSucessos = emailService.getTotalSucessos();
        dataInicioServico = emailService.getDataInicioServico();
        dataUltimoProcessamento = emailService.getDataUltimoProcessamento();
        ultimosErros = emailService.getUltimosErros();
    }

    /**
     * Each upload replaces the previous one, so only the latest file is attached.
     */
    public void handleFileUpload(FileUploadEvent event) {
        this.anexo = event.getFile();
    }
    
    public EmailService getEmailService() {
        return emailService;
    }

    public ThreadPoolTaskExecutor getMailExecutor() {
        return mailExecutor;
    }

    public Integer getEmProcessamento() {
        return emProcessamento;
    }

    public Integer getEmFila() {
        return emFila;
    }

    public Integer getPool() {
        return pool;
    }

    public Integer getTotalErros() {
        return totalErros;
    }

    public Integer getTotalSucessos() {
        return totalSucessos;
    }

    public Date getDataInicioServico() {
        return dataInicioServico;
    }

    public Date getDataUltimoProcessamento() {
        return dataUltimoProcessamento;
    }

    public String getDestinatarios() {
        return destinatarios;
    }

    public String getAssunto() {
        return assunto;
    }

    public String getTexto() {
        return texto;
    }

    public UploadedFile getAnexo() {
        return anexo;
    }

    public List<EmailService.LogDTO> getUltimosErros() {
        return ultimosErros;
    }

    public void setEmailService(EmailService emailService) {
        this.emailService = emailService;
    }

    public void setMailExecutor(ThreadPoolTaskExecutor mailExecutor) {
        this.mailExecutor = mailExecutor;
    }

    public void setEmProcessamento(Integer emProcessamento) {
        this.emProcessamento = emProcessamento;
    }

    public void setEmFila(Integer emFila) {
        this.emFila = emFila;
    }

    public void setPool(Integer pool) {
        this.pool = pool;
    }

    public void setTotalErros(Integer totalErros) {
        this.totalErros = totalErros;
    }

    public void setTotalSucessos(Integer totalSucessos) {
        this.totalSucessos = totalSucessos;
    }

    public void setDataInicioServico(Date dataInicioServico) {
        this.dataInicioServico = dataInicioServico;
    }

    public void setDataUltimoProcessamento(Date dataUltimoProcessamento) {
        this.dataUltimoProcessamento = dataUltimoProcessamento;
    }

    public void setDestinatarios(String destinatarios) {
        this.destinatarios = destinatarios;
    }

    public void setAssunto(String assunto) {
        this.assunto = assunto;
    }

    public void setTexto(String texto) {
        this.texto = texto;
    }

    public void setAnexo(UploadedFile anexo) {
        this.anexo = anexo;
    }

    public void setUltimosErros(List<EmailService.LogDTO> ultimosErros) {
        this.ultimosErros = ultimosErros;
    }    
}
