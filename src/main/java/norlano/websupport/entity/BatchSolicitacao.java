/*
 * JPA entity recording a request to run a Spring Batch job: job name and parameters, priority,
 * request and processing dates, an optional validity window, the processing result, the
 * application instance, the executor and the request's situation. The two enums are stored as
 * integer columns through a custom Hibernate type parameterized with the enum class.
 * jobExecutionStatus is not a stored column; a subquery against Spring Batch's BATCH_JOB_EXECUTION
 * table loads it using jobExecutionId. getDescricaoVigencia and getJobParamsAsList are transient
 * values derived from other fields.
 */
package norlano.websupport.entity;

import com.google.common.base.Strings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.hibernate.annotations.Formula;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.springframework.batch.support.PropertiesConverter;

/**
 * Solicitação para execução de um job do Spring Batch.
 */
@SuppressWarnings("serial")
@Entity
public class BatchSolicitacao extends BaseEntity {
	
	/**
	 * A smaller number means a higher priority: ALTA 1, NORMAL 10, BAIXA 20.
	 */
	public static final int PRIORIDADE_ALTA = 1;
	public static final int PRIORIDADE_NORMAL = 10;
	public static final int PRIORIDADE_BAIXA = 20;
	
	private Integer id;
	private String jobName;
	private String jobParams;
	/**
	 * Key into BATCH_JOB_EXECUTION.JOB_EXECUTION_ID; the formula on getJobExecutionStatus depends
	 * on it.
	 */
	private Long jobExecutionId;
	private Integer prioridade;
	private Date dataSolicitacao;
	private Date dataProcessamento;
	private Date dataInicioVigencia;
	private Date dataFimVigencia;
	private String retornoProcessamento;
	private String instanciaAplicacao;

	private BatchExecutor batchExecutor;
	private BatchSituacaoSolicitacao batchSituacaoSolicitacao;
	
	private String jobExecutionStatus;

	public BatchSolicitacao() {
		super();
	}
	
	// ### getters ### 

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public Integer getId() {
		return id;
	}

	@Column(name="batchExecutor_id")
	@Type(type = "norlano.websupport.entity.hibernate.EnumType", parameters = { @Parameter(name = "clazz", value = "norlano.websupport.entity.BatchExecutor") })
	public BatchExecutor getBatchExecutor() {
		return batchExecutor;
	}
	
	@Column(name="batchSituacaoSolicitacao_id")
	@Type(type = "norlano.websupport.entity.hibernate.EnumType", parameters = { @Parameter(name = "clazz", value = "norlano.websupport.entity.BatchSituacaoSolicitacao") })
	public BatchSituacaoSolicitacao getBatchSituacaoSolicitacao() {
		return batchSituacaoSolicitacao;
	}

	public String getJobName() {
		return jobName;
	}

	public String getJobParams() {
		return jobParams;
	}

	public Long getJobExecutionId() {
		return jobExecutionId;
	}

	public Integer getPrioridade() {
		return prioridade;
	}

	public Date getDataSolicitacao() {
		return dataSolicitacao;
	}

	public Date getDataProcessamento() {
		return dataProcessamento;
	}

	public Date getDataInicioVigencia() {
		return dataInicioVigencia;
	}

	public Date getDataFimVigencia() {
		return dataFimVigencia;
	}

	public String getRetornoProcessamento() {
		return retornoProcessamento;
	}

	public String getInstanciaAplicacao() {
		return instanciaAplicacao;
	}

    @Transient
	public String getDescricaoVigencia() {
		// A new formatter is built per call, so no SimpleDateFormat instance, which is not
		// thread-safe, is shared; output uses two-digit years, 24-hour time and the JVM default
		// time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm");	
		// Four cases: both bounds give "start a end", only the end gives "Até end", only the start
		// gives "A partir de start", and neither gives an empty string.
		if (dataInicioVigencia != null && dataFimVigencia != null) {
			return String.format("%s a %s", sdf.format(dataInicioVigencia), sdf.format(dataFimVigencia));
		} else if (dataInicioVigencia == null && dataFimVigencia != null) {
			return String.format("Até %s", sdf.format(dataFimVigencia));
		} else if (dataInicioVigencia != null && dataFimVigencia == null) {
			return String.format("A partir de %s", sdf.format(dataInicioVigencia));
		} else {
			return "";
		}
	}

    @Transient
	public List<String> getJobParamsAsList() {
		List<String> params = new ArrayList<>();
		if (!Strings.isNullOrEmpty(getJobParams())) {
			Properties prop = PropertiesConverter.stringToProperties(getJobParams());
			for (String k : prop.stringPropertyNames() ) {
				params.add(k + "=" + prop.getProperty(k));
			}
		}
		return params;
	}
    
    /**
     * Correlated subquery run when the entity is loaded; the unqualified jobExecutionId resolves
     * to this row's column. A null jobExecutionId or no matching execution yields a null status.
     */
    @Formula("(select je.STATUS from BATCH_JOB_EXECUTION je where je.JOB_EXECUTION_ID = jobExecutionId)")
    public String getJobExecutionStatus() {
		return jobExecutionStatus;
	}
    
    // ### setters ###
    
	public void setId(Integer id) {
		this.id = id;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public void setJobParams(String jobParams) {
		this.jobParams = jobParams;
	}

	public void setJobExecutionId(Long jobExecutionId) {
		this.jobExecutionId = jobExecutionId;
	}

	public void setPrioridade(Integer prioridade) {
		this.prioridade = prioridade;
	}

	public void setDataSolicitacao(Date dataSolicitacao) {
		this.dataSolicitacao = dataSolicitacao;
	}

	public void setDataProcessamento(Date dataProcessamento) {
		this.dataProcessamento = dataProcessamento;
	}

	public void setDataInicioVigencia(Date dataInicioVigencia) {
		this.dataInicioVigencia = dataInicioVigencia;
	}

	public void setDataFimVigencia(Date dataFimVigencia) {
		this.dataFimVigencia = dataFimVigencia;
	}

	public void setRetornoProcessamento(String retornoProcessamento) {
		this.retornoProcessamento = retornoProcessamento;
	}

	public void setInstanciaAplicacao(String instanciaAplicacao) {
		this.instanciaAplicacao = instanciaAplicacao;
	}

	public void setBatchExecutor(BatchExecutor batchExecutor) {
		this.batchExecutor = batchExecutor;
	}

	public void setBatchSituacaoSolicitacao(BatchSituacaoSolicitacao batchSituacaoSolicitacao) {
		this.batchSituacaoSolicitacao = batchSituacaoSolicitacao;
	}

	public void setJobExecutionStatus(String jobExecutionStatus) {
		this.jobExecutionStatus = jobExecutionStatus;
	}

	
}
