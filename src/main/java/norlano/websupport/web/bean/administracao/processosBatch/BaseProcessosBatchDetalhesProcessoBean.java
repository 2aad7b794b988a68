/*
 * Backs a detail view for one Spring Batch job execution. carregarJobExecution loads the execution
 * and builds the tab list that getAbas returns, so getAbas returns null until it has been called.
 * The two list helpers render job parameters or an execution context as "name=value" strings.
 * pararProcesso sends a stop request through the operator for BatchExecutor.EXECUTOR1 and reports
 * the outcome as an info message.
 */
package norlano.websupport.web.bean.administracao.processosBatch;

import norlano.websupport.batch.ThreadPoolJobOperator;
import norlano.websupport.entity.BatchExecutor;
import norlano.websupport.service.BatchJobOperatorService;
import norlano.websupport.web.bean.BaseBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.launch.JobExecutionNotRunningException;
import org.springframework.batch.core.launch.NoSuchJobExecutionException;
import org.springframework.batch.item.ExecutionContext;

public class BaseProcessosBatchDetalhesProcessoBean extends BaseBean {

	@Inject
	private BatchJobOperatorService batchJobOperatorService;

	@Inject
	private JobExplorer jobExplorer;

	private List<Aba> abas;

	public void carregarJobExecution(Integer jobExecutionId) {
		JobExecution jobExecution = jobExplorer.getJobExecution((long) jobExecutionId.intValue());

		// The step executions come back as a collection, so they are copied into a list to allow
		// access by index.
		List<StepExecution> stepExecutions = new ArrayList<StepExecution>(jobExecution.getStepExecutions());

		abas = new ArrayList<BaseProcessosBatchDetalhesProcessoBean.Aba>();

		// Walks from the last step to the first, so with 3 steps the tabs read "Step 3", "Step 2",
		// "Step 1", followed by the "Job" tab.
		for (int i = stepExecutions.size(); i > 0; i--) {
			abas.add(new Aba(null, stepExecutions.get(i - 1), "Step " + i));
		}

		// The job tab is added last and has a null step, while step tabs have a null job; the view
		// tells tab kinds apart by which field is set.
		abas.add(new Aba(jobExecution, null, "Job"));
	}

	/**
	 * Null parameters give an empty list. A parameter with a null value renders as "name=". Order
	 * follows the parameter map's key order.
	 */
	public List<String> getJobParamsAsList(JobParameters jobParameters) {
		List<String> params = new ArrayList<String>();
		if (jobParameters != null) {
			for (String nome : jobParameters.getParameters().keySet()) {
				Object valor = jobParameters.getParameters().get(nome).getValue();
				params.add(nome + "=" + (valor == null ? "" : valor.toString()));
			}
		}
		return params;
	}

	/**
	 * Uses the same "name=value" format as getJobParamsAsList, with an empty list for a null
	 * context and "name=" for null values.
	 */
	public List<String> getExecutionContextAsList(ExecutionContext executionContext) {
		List<String> params = new ArrayList<String>();
		if (executionContext != null) {
			for (Map.Entry<String, Object> entrada : executionContext.entrySet()) {
				String nome = entrada.getKey();
				Object valor = entrada.getValue();
				params.add(nome + "=" + (valor == null ? "" : valor.toString()));
			}
		}
		return params;
	}

	/**
	 * Each outcome is reported as an info message rather than thrown. An unknown id and an
	 * execution that is already finished get separate messages.
	 */
	public void pararProcesso(long jobExecutionId) {
		try {
			ThreadPoolJobOperator jobOpr = batchJobOperatorService.get(BatchExecutor.EXECUTOR1);
			jobOpr.stop(jobExecutionId);
			addInfo("O processo está parando, aguarde alguns instantes e atualize a tela...");
		} catch (NoSuchJobExecutionException e) {
			addInfo("O processo não foi encontrado.");
		} catch (JobExecutionNotRunningException e) {
			addInfo("O processo já não estava em execução.");
		}
	}

	public BatchJobOperatorService getBatchJobOperatorService() {
		return batchJobOperatorService;
	}

	public JobExplorer getJobExplorer() {
		return jobExplorer;
	}

	public List<Aba> getAbas() {
		return abas;
	}

	public void setBatchJobOperatorService(BatchJobOperatorService batchJobOperatorService) {
		this.batchJobOperatorService = batchJobOperatorService;
	}

	public void setJobExplorer(JobExplorer jobExplorer) {
		this.jobExplorer = jobExplorer;
	}

	public void setAbas(List<Aba> abas) {
		this.abas = abas;
	}

	/**
	 * One tab of the detail view. Exactly one of job or step is set. The constructor is private,
	 * so only the enclosing bean creates tabs.
	 */
	public static class Aba {

		JobExecution job;
		StepExecution step;
		String titulo;

		private Aba(JobExecution job, StepExecution step, String titulo) {
			this.job = job;
			this.step = step;
			this.titulo = titulo;
		}

		public JobExecution getJob() {
			return job;
		}

		public StepExecution getStep() {
			return step;
		}

		public String getTitulo() {
			return titulo;
		}
	}

}
