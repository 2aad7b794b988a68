package norlano.websupport.batch;

import norlano.websupport.Configuracao;
import norlano.websupport.entity.HistoricoHelper;
import norlano.websupport.exception.BatchExecutionException;
import norlano.websupport.exception.ExceptionHelper;
import norlano.websupport.security.SecurityContext;
import norlano.websupport.util.CronometroUtil;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.sql.DataSource;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Classe-mãe de todas as classes Tasklet (que será invocada durante a execução
 * de um step do Spring Batch).
 * 
 * A classe fornece algumas facilitações como acesso a parâmetros, contextos
 * de execução, autenticação e log.
 */
public abstract class BaseTasklet implements org.springframework.batch.core.step.tasklet.Tasklet, Serializable {

    /**
     * The logger is named after the concrete subclass, since getClass() is evaluated at runtime.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    @Inject
    protected DataSource dataSource;
    
    /**
     * Transient because the class is Serializable; after deserialization em and config are null
     * until injected again.
     */
    @PersistenceContext(unitName="PU")
    private transient EntityManager em;
    
    @Inject
    protected transient Configuracao config;

    
    public Session getSession(){
    	// Unwraps the JPA EntityManager into a Hibernate Session; the cast only succeeds when
    	// Hibernate is the JPA provider.
    	return (Session) em.getDelegate();
    }
    
    /**
     * Metodo utilitário para obter os parâmetros do job em cada Tasklet.
     * 
     * Deve ser usado sempre no inicio do metodo {@link doExecute()}.
     * 
     * <pre>
     * public RepeatStatus doExecute(StepContribution contribution, ChunkContext chunkContext) {
     *    String cpf = getParam("inscricao.cpf", chunkContext);
     *    ...
     * </pre>
     * 
     * @param chave Chave do parâmetro do job.
     * 
     * @param chunkContext Parâmetro que é recebido em {@link org.springframework.batch.core.step.tasklet.Tasklet#execute(StepContribution, ChunkContext)}
     * 
     * @return Valor do parâmetro na chamada do comando. Nulo se não foi definido.
     */
    @SuppressWarnings("unchecked")
    protected <T> T getParam(String chave, ChunkContext chunkContext) {
        Object value = chunkContext.getStepContext().getJobParameters().get(chave);
        if (value == null) {
        	return null;
        }
        // Unchecked cast: a wrong T fails with ClassCastException at the caller's assignment, not
        // here.
        return (T) value;
    }
    
    /**
     * Idem a {@link BaseTasklet#getParam(String, ChunkContext)}, porem já
     * específico para Integer.
     */
    protected Integer getParamAsInteger(String chave, ChunkContext chunkContext) {
    	// The parameter must have been passed as a String; a parameter of another type fails with
    	// ClassCastException here.
    	String value = getParam(chave, chunkContext);
    	if (value == null) {
    		return null;
    	}
    	return Integer.parseInt(value);
    }
    
    /**
     * Idem a {@link BaseTasklet#getParam(String, ChunkContext)}, porem já
     * específico para Doubble.
     */
    protected Double getParamAsDouble(String chave, ChunkContext chunkContext) {
    	String value = getParam(chave, chunkContext);
    	if (value == null) {
    		return null;
    	}
    	try {
    		// Parses in Brazilian format, so "1.234,5" gives 1234.5 while "1234.5" gives 12345.
    		// NumberFormat.parse stops at the first invalid character, so "12abc" gives 12.
    		return NumberFormat.getInstance(new Locale("pt", "BR")).parse(value).doubleValue();
    	} catch (ParseException pe) {
    		throw new RuntimeException(pe);
    	}
    }
    
    /**
     * Idem a {@link BaseTasklet#getParam(String, ChunkContext)}, porem já
     * específico para Date.
     */
    protected Date getParamAsDate(String chave, ChunkContext chunkContext, String format) {
    	String value = getParam(chave, chunkContext);
    	if (value == null) {
    		return null;
    	}
    	try {
    		// A new SimpleDateFormat per call, since the class is not thread-safe. Parsing is
    		// lenient by default, so month 13 rolls into the next year.
    		return new SimpleDateFormat(format).parse(value);
    	} catch (ParseException pe) {
    		throw new RuntimeException(pe);
    	}
    }
    
    /**
     * Utilitário para a obter o nome do Job atual em execução.
     * 
     * @param chunkContext Parâmetro do Metodo {@link org.springframework.batch.core.step.tasklet.Tasklet#execute(StepContribution, ChunkContext)}.
     * 
     * @return Nome do job em execução na ocasião. 
     */
	protected String getJobName(ChunkContext chunkContext) {
		return chunkContext.getStepContext().getStepExecution().getJobExecution().getJobInstance().getJobName();
	}
	
	/**
	 * Retorna um MAP por referencia de temporários persistentes para o Job
	 * em execução.
	 * Basta apenas chamar o .put() ou .get() no mapa.
	 * 
	 * @param chunkContext Parâmetro do Metodo {@link org.springframework.batch.core.step.tasklet.Tasklet#execute(StepContribution, ChunkContext)}.
	 * 
	 * @return Mapa por referência de temporário do Job em execução.
	 */
	protected ExecutionContext getCtxPersistenteJob(ChunkContext chunkContext) {
		return chunkContext.getStepContext().getStepExecution().getJobExecution().getExecutionContext();
	}

	/**
	 * Retorna um MAP por referencia de temporários persistentes para o Step
	 * em execução.
	 * Basta apenas chamar o .put() ou .get() no mapa.
	 * 
	 * @param chunkContext Parâmetro do Metodo {@link org.springframework.batch.core.step.tasklet.Tasklet#execute(StepContribution, ChunkContext)}.
	 * 
	 * @return Mapa por referência de temporário do Step em execução. 
	 */
	protected ExecutionContext getCtxPersistenteStep(ChunkContext chunkContext) {		
		return chunkContext.getStepContext().getStepExecution().getExecutionContext();
	}
	
    
	/**
	 * final so subclasses cannot bypass the authentication, history setup, error logging and
	 * cleanup around doExecute.
	 */
	@Override
	public final RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception{
		try {
			String batchName = "batch_" + getJobName(chunkContext);
			// Authentication is done on every call and cleared in finally, so each call runs as
			// admin under the name "batch_" plus the job name.
			SecurityContext.autenticarComoAdmin(batchName);
			
			// Runs after authentication and before any subclass logic.
			HistoricoHelper.afterBegin();
			return doExecute(contribution, chunkContext);
		} catch (Exception e) {
			// log com erro inesperado
			long stepId = chunkContext.getStepContext().getStepExecution().getId();
			long executionId = chunkContext.getStepContext().getStepExecution().getJobExecution().getId();
			String rastreamento = ExceptionHelper.gerarCodigoRastreamento(); 
			log.error("Falha inesperada" + 
					" (rastreamento " + rastreamento + ", jobExecutionId " + executionId + ", stepExecutionId " + stepId + ")", e);

			// Only the tracking code goes into the thrown message. The cause and execution ids go
			// to the log, where the same code finds them.
			throw new BatchExecutionException("Falha inesperada (rastreamento " + rastreamento + ")");
		} finally {
			// Always cleared, even on failure, so a reused thread does not keep the admin identity
			// into its next task.
			SecurityContext.limparAutenticacao();
		}
	}
	
	/**
	 * Metodo a ser implementado com a lógica de execução do Tasklet Spring
	 * Batch.
	 * 
	 * Use o parâmetro<code>chunkContext</code> para ler parâmetros.
	 * 
	 * Para obter o nome do Job, utilizar {@link #getJobName(ChunkContext)}.
	 */
	public abstract RepeatStatus doExecute(StepContribution contribution, ChunkContext chunkContext);
	
	/**
	 * Dorme pelo número de segundos informado.
	 */
	protected boolean dormir(int segundos) {
		return CronometroUtil.dormir(segundos);
	}
}
