/*
 * JPA entity holding a schedule for automatic runs of a batch job: job name, parameters, priority,
 * cron expression, immediate-run and active flags, and the executor to use. Mapping annotations
 * sit on the getters, so Hibernate reads and writes state through the getter and setter pairs. The
 * executor is stored as an integer column through a custom Hibernate type parameterized with the
 * BatchExecutor enum. getJobParamsAsList is transient, a value derived from jobParams with no
 * column of its own.
 */
package norlano.websupport.entity;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.springframework.batch.support.PropertiesConverter;

/**
 * Agendamento de execução automática de job de Batch. 
 */
@SuppressWarnings("serial")
@Entity
public class BatchAgendamento extends BaseEntity {

	private Integer id;
	private String jobName;
	private String jobParams;
	private Integer prioridade;
	private String expressaoCron;
	private Boolean execucaoImediata;
	private Boolean ativo;
	
	private BatchExecutor batchExecutor; 

	public BatchAgendamento() {
		super();
	}
	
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
	 * @return the jobName
	 */
	public String getJobName() {
		return jobName;
	}

	/**
	 * @return parâmetros do job no formato java.util.Properties (name1=value1)
	 */
	public String getJobParams() {
		return jobParams;
	}

	/**
	 * Prioridade (quanto menor, maior a prioridade)
	 */
	public Integer getPrioridade() {
		return prioridade;
	}

	/**
	 * Expressão CRON
	 */
	public String getExpressaoCron() {
		return expressaoCron;
	}

	/**
	 * Se TRUE o job será disparado imediatamente.
	 */
	public Boolean getExecucaoImediata() {
		return execucaoImediata;
	}

	/**
	 * Se FALSE o job não será disparado.
	 */
	public Boolean getAtivo() {
		return ativo;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public void setJobParams(String jobParams) {
		this.jobParams = jobParams;
	}

	public void setPrioridade(Integer prioridade) {
		this.prioridade = prioridade;
	}

	public void setExpressaoCron(String expressaoCron) {
		this.expressaoCron = expressaoCron;
	}

	public void setExecucaoImediata(Boolean execucaoImediata) {
		this.execucaoImediata = execucaoImediata;
	}

	public void setAtivo(Boolean ativo) {
		this.ativo = ativo;
	}

	public void setBatchExecutor(BatchExecutor batchExecutor) {
		this.batchExecutor = batchExecutor;
	}
}
