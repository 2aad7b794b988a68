/*
 * Builds a status snapshot of every batch executor for an administration view. For each executor
 * it records whether the queue is enabled, whether its thread-pool launcher is working, and the
 * last job name, parameters and execution id. It also collects the recent executions that are
 * still running. iniciar runs after injection and again after each setStatusFila, rebuilding the
 * list from scratch each time. ExecutorDTO and RunningJobDTO are plain holders read by the view.
 */
package norlano.websupport.web.bean.administracao.processosBatch;

import norlano.websupport.batch.ThreadPoolJobOperator;
import norlano.websupport.entity.BatchExecutor;
import norlano.websupport.service.BatchExecutorService;
import norlano.websupport.service.BatchJobOperatorService;
import norlano.websupport.web.bean.BaseBean;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.explore.JobExplorer;

public class BaseProcessosBatchExecutoresBean extends BaseBean {

	@Inject
	private BatchExecutorService batchExecutorService;

	@Inject
	private BatchJobOperatorService batchJobOperatorService;

	@Inject
	private JobExplorer jobExplorer;

	private List<ExecutorDTO> executores;

	@PostConstruct
	public void iniciar() {
		// A fresh list is created on each call, so a rebuild after setStatusFila drops entries
		// from the previous snapshot instead of duplicating them.
		executores = new ArrayList<BaseProcessosBatchExecutoresBean.ExecutorDTO>();

		for (BatchExecutor be : BatchExecutor.asList()) {
			ThreadPoolJobOperator jobOpr = batchJobOperatorService.get(be);
			// Gathers the enabled flag from BatchExecutorService and the busy flag and last-job
			// details from the executor's ThreadPoolJobOperator.
			ExecutorDTO executorDto = new ExecutorDTO(be, batchExecutorService.getSituacao(be), jobOpr
					.getThreadPoolJobLauncher().isWorking(), jobOpr.getLastJobName(), jobOpr.getLastJobParams(), jobOpr
					.getLastJobExecutionId());
			executores.add(executorDto);

			// Only ids whose execution the explorer still finds and reports as running are listed.
			// Ids that return null and finished executions are skipped, so an idle executor ends
			// with an empty runningJobs list.
			for (Long jobExecutionId : jobOpr.getLastJobExecutionIds()) {
				JobExecution je = jobExplorer.getJobExecution(jobExecutionId);
				if (je != null && je.isRunning()) {
					RunningJobDTO runningJobDto = new RunningJobDTO(je.getJobInstance().getJobName(), je.getStatus()
							.toString(), je.getId());
					executorDto.getRunningJobs().add(runningJobDto);
				}
			}
		}

		// Hands the executors form id to BaseBean's update so the view redraws with the rebuilt
		// list.
		update("abas:formExecutores2");
	}

	public boolean isBatchSolicitacaoHabilitado() {
		// Reads the boolean key "app.batchSolicitacao" from the inherited configuracao.
		return configuracao.getBoolean("app.batchSolicitacao");
	}

	/**
	 * Stores the new queue state first and then rebuilds the snapshot, so the view shows the value
	 * just saved.
	 */
	public void setStatusFila(BatchExecutor exec, boolean valor) {
		batchExecutorService.setSituacao(exec, valor);
		iniciar();
	}

	public BatchExecutorService getBatchExecutorService() {
		return batchExecutorService;
	}

	public BatchJobOperatorService getBatchJobOperatorService() {
		return batchJobOperatorService;
	}

	public JobExplorer getJobExplorer() {
		return jobExplorer;
	}

	public List<ExecutorDTO> getExecutores() {
		return executores;
	}

	public void setBatchExecutorService(BatchExecutorService batchExecutorService) {
		this.batchExecutorService = batchExecutorService;
	}

	public void setBatchJobOperatorService(BatchJobOperatorService batchJobOperatorService) {
		this.batchJobOperatorService = batchJobOperatorService;
	}

	public void setJobExplorer(JobExplorer jobExplorer) {
		this.jobExplorer = jobExplorer;
	}

	public void setExecutores(List<ExecutorDTO> executores) {
		this.executores = executores;
	}

	/**
	 * Per-executor row for the view. runningJobs is filled by iniciar after construction, not
	 * through the constructor.
	 */
	public static class ExecutorDTO {

		private BatchExecutor executor;

		private boolean ativo;

		private boolean ocupado;

		/**
		 * Initialised to an empty list so iniciar can add to it directly.
		 */
		private List<RunningJobDTO> runningJobs = new ArrayList<RunningJobDTO>();

		private String jobName;

		private String jobParams;

		private Long jobExecutionId;

		public ExecutorDTO(BatchExecutor executor, boolean ativo, boolean ocupado, String jobName, String jobParams,
				Long jobExecutionId) {
			super();
			this.executor = executor;
			this.ativo = ativo;
			this.ocupado = ocupado;
			this.jobName = jobName;
			this.jobParams = jobParams;
			this.jobExecutionId = jobExecutionId;
		}

		public BatchExecutor getExecutor() {
			return executor;
		}

		public boolean isAtivo() {
			return ativo;
		}

		public boolean isOcupado() {
			return ocupado;
		}

		public List<RunningJobDTO> getRunningJobs() {
			return runningJobs;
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

		public void setExecutor(BatchExecutor executor) {
			this.executor = executor;
		}

		public void setAtivo(boolean ativo) {
			this.ativo = ativo;
		}

		public void setOcupado(boolean ocupado) {
			this.ocupado = ocupado;
		}

		public void setRunningJobs(List<RunningJobDTO> runningJobs) {
			this.runningJobs = runningJobs;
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
	}

	/**
	 * One running execution. status holds the BatchStatus as text.
	 */
	public static class RunningJobDTO {
		private String jobName;
		private String status;
		private Long jobExecutionId;

		public RunningJobDTO(String jobName, String status, Long jobExecutionId) {
			super();
			this.jobName = jobName;
			this.status = status;
			this.jobExecutionId = jobExecutionId;
		}

		public String getJobName() {
			return jobName;
		}

		public String getStatus() {
			return status;
		}

		public Long getJobExecutionId() {
			return jobExecutionId;
		}

		public void setJobName(String jobName) {
			this.jobName = jobName;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public void setJobExecutionId(Long jobExecutionId) {
			this.jobExecutionId = jobExecutionId;
		}
	}
}
