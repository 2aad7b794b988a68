/*
 * Keeps batch schedules and turns them into work. Schedules are validated on save. After
 * construction, autoiniciar reads the app.batchAgendamento setting and either starts processing or
 * puts a running Quartz scheduler into standby. Starting clears the scheduler and walks each
 * active schedule in id order. A cron schedule becomes a Quartz job and trigger whose data map
 * carries the job name, parameters, priority and executor id. An immediate schedule registers a
 * request at once unless that job is already running on its executor or already has a pending
 * request. When a trigger fires, BatchAgendamentoJob registers the request through
 * BatchSolicitacaoService.
 */
package norlano.websupport.service;

import norlano.websupport.SpringContext;
import norlano.websupport.batch.ThreadPoolJobOperator;
import norlano.websupport.entity.BatchAgendamento;
import norlano.websupport.entity.BatchExecutor;
import norlano.websupport.entity.BatchSituacaoSolicitacao;
import norlano.websupport.entity.BatchSolicitacao;
import norlano.websupport.entity.jpa.PersistenceContextTemplate;
import norlano.websupport.exception.BusinessException;

import com.google.common.base.Strings;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.hibernate.Criteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BatchAgendamentoService extends BaseEntityService<BatchAgendamento> {

	@Inject
	private Scheduler batchAgendamentoScheduler;

	@Inject
	private BatchJobOperatorService batchJobOperatorService;
	
	@Inject
	private BatchSolicitacaoService batchSolicitacaoService;
	
	@Inject
	private JobExplorer jobExplorer;
	
	@Override
	public Class<BatchAgendamento> getTipoEntidade() {
		return BatchAgendamento.class;
	}
	
	/**
	 * Each filter is optional: an empty name or a null executor adds no restriction. The name
	 * matches as a substring, so "imp" matches "importarDados". Results are sorted by jobName, and
	 * the fetch string is passed to setFetchJoin.
	 */
	public List<BatchAgendamento> pesquisar(String jobName, BatchExecutor executor, String fetch) {
		Criteria crit = createCriteria();

		if (!Strings.isNullOrEmpty(jobName)) {
			crit.add(Restrictions.like("jobName", jobName, MatchMode.ANYWHERE));
		}
		if (executor != null) {
			crit.add(Restrictions.eq("batchExecutor", executor));
		}

		crit.addOrder(Order.asc("jobName"));

		setFetchJoin(crit, fetch);

		return crit.list();
	}

	@Override
	public BatchAgendamento criar() {
		// Built directly rather than by reflection so the defaults are set: active, with normal
		// priority.
		BatchAgendamento ba = new BatchAgendamento();
		ba.setAtivo(true);
		ba.setPrioridade(BatchSolicitacao.PRIORIDADE_NORMAL);
		return ba;
	}
	
	@Override
	@Transactional
	public void cadastrar(BatchAgendamento entidade) {
		// Validation runs first, so an invalid schedule throws BusinessException and nothing is
		// saved.
		validar(entidade);
		super.cadastrar(entidade);
	}
	
	@Override
	@Transactional
	public void alterar(BatchAgendamento entidade) {
		// This path always validates, and so does the inherited collection variant, because it
		// calls this override; pass false to the two-argument overload to skip validation.
		alterar(entidade, true);
	}
	
	@Transactional
	public void alterar(BatchAgendamento entidade, boolean validar) {
		if(validar) {
			validar(entidade);
		}
		super.alterar(entidade);
	}
	
	public void validar(BatchAgendamento entidade) {
		if(entidade.getBatchExecutor() == null) {
			throw new BusinessException("Informe o executor");
		}
		
		// The cron expression is required and checked only when execucaoImediata is not TRUE; a
		// null flag counts as false.
		if(!Boolean.TRUE.equals(entidade.getExecucaoImediata()) && Strings.isNullOrEmpty(entidade.getExpressaoCron())) {
			throw new BusinessException("Informe a expressão Cron");
		}
		if(!Boolean.TRUE.equals(entidade.getExecucaoImediata()) && !CronExpression.isValidExpression(entidade.getExpressaoCron())) {
			throw new BusinessException("Expressão Cron inválida");
		}
		
		if(Strings.isNullOrEmpty(entidade.getJobName())) {
			throw new BusinessException("Informe o nome do processo");
		}
		
		// Parameters must be comma-separated key=value pairs with no empty key or value: "a=1,b=2"
		// passes, while "a=1,", "a" and "a=b=c" fail.
		if(!Strings.isNullOrEmpty(entidade.getJobParams()) && !entidade.getJobParams().matches("^([^,=]+=[^,=]+)(,[^,=]+=[^,=]+)*$")) {
			throw new BusinessException("Os parâmetros do processo está em formato inválido");
		}
	}

	@PostConstruct
	public synchronized void autoiniciar() {
		PersistenceContextTemplate pct = new PersistenceContextTemplate();
		pct.execute(new Runnable() {
			@Override
			public void run() {
				// With the setting off, a scheduler that is started and not in standby is put into
				// standby and nothing is scheduled.
				if(!configuracao.getBoolean("app.batchAgendamento")) {
					log.debug("O processamento dos agendamentos de batch está desativado.");
					if(isProcessamentoAtivo()) {
						pararProcessamento();
					}
					return;
				}
				iniciarProcessamento();
			}
		});
	}
	
	public synchronized void reiniciarProcessamento() {
		// Restarts only while processing is active; a scheduler that is in standby or was never
		// started is left as it is.
		if(isProcessamentoAtivo()) {
			pararProcessamento();
			iniciarProcessamento();
		}
	}
	
	public synchronized void iniciarProcessamento() {
		//Ambiente obrigatório
		if(!configuracao.isDesenvolvimento() && !configuracao.isHomologacao() && !configuracao.isBatch() && !configuracao.isTeste()) {
			// Thrown in any environment other than development, homologation, batch or test,
			// before the scheduler is touched.
			throw new BusinessException("A fila de solicitações de batch pode ser ativada apenas nos ambientes: desenvolvimento, teste, homologacao e *batch");
		}
		
		try {
			log.info("Iniciando processamento dos agendamentos de batch...");
			
			log.debug("Removendo todos os jobs");
			// clear deletes every job and trigger, so scheduling again from the database does not
			// collide with the job and trigger identities already registered.
			batchAgendamentoScheduler.clear();
	
			limparSessao();
			List<BatchAgendamento> agendamentos = pesquisar("id", true);
			for(BatchAgendamento ba : agendamentos) {
				
				// A null ativo counts as inactive, and that schedule is skipped.
				if(ba.getAtivo() != null && ba.getAtivo()) {
					if(!Boolean.TRUE.equals(ba.getExecucaoImediata())) {
						// A schedule stored with an invalid expression is skipped, so the others
						// are still scheduled.
						if(!CronExpression.isValidExpression(ba.getExpressaoCron())) {
							log.error("Expressão Cron inválida no agendamento de ID = " + ba.getId() + ": " + ba.getExpressaoCron());
							continue;
						}
						//Criação do trigger para agendar via cron job
						Trigger trigger = TriggerBuilder.newTrigger()
								.withIdentity("trigger"+ba.getId(), "default")
								.withSchedule(CronScheduleBuilder.cronSchedule(ba.getExpressaoCron()))
								.build();
					

						// Identities come from the schedule id: id 7 gives job7 and trigger7 in
						// group default.
						JobDetail jobDetail = JobBuilder.newJob(BatchAgendamentoJob.class)
								.withIdentity("job"+ba.getId(), "default")
								.build();
						
						// These keys match the setters of BatchAgendamentoJob; QuartzJobBean
						// applies data map entries as bean properties before executeInternal runs.
						jobDetail.getJobDataMap().put("jobName", ba.getJobName());
						jobDetail.getJobDataMap().put("jobParams", ba.getJobParams());
						jobDetail.getJobDataMap().put("prioridade", ba.getPrioridade());
						jobDetail.getJobDataMap().put("batchExecutorId", ba.getBatchExecutor().getId());
						
						log.info("Criando Cron Trigger para agendamento de ID = " + ba.getId());
						batchAgendamentoScheduler.scheduleJob(jobDetail, trigger);
					} else {
						BatchExecutor exec = ba.getBatchExecutor();
						
						// BatchJobOperatorService.get creates the executor's operator on first
						// use.
						ThreadPoolJobOperator opr = batchJobOperatorService.get(exec);
						
						boolean emExec = false;
						// Stops at the first of the operator's recent executions that is running
						// with the same job name; an id the explorer cannot find is ignored.
						for(Long jobExecutionId : opr.getLastJobExecutionIds()) {
							JobExecution je = jobExplorer.getJobExecution(jobExecutionId);
							if(je != null && je.isRunning() && je.getJobInstance().getJobName().equals(ba.getJobName())) {
								log.debug("O processo " + ba.getJobName() + ", configurado como Execução Imediata, já está em execução");
								emExec = true;
								break;
							}
						}
						if(!emExec) {
							// Only a request for the same job and executor in the PENDENTE state
							// blocks a new one; continue moves on to the next schedule.
							if(existeSolicitacaoPendente(ba.getJobName(), exec, BatchSituacaoSolicitacao.PENDENTE)) {
								log.debug("Já existe uma solicitação para o processo " + ba.getJobName() + ", configurado como Execução Imediata");
								continue;
							}
							
							batchSolicitacaoService.cadastrar(ba.getJobName(), ba.getJobParams(), ba.getPrioridade(), exec);
							log.info("Criando solicitação de Execução Imediata para agendamento de ID = " + ba.getId());
						}
					}
				}
			}
			
			// start also resumes a scheduler that pararProcessamento had put into standby.
			batchAgendamentoScheduler.start();
		} catch(Exception e) {
			// Any other failure aborts the loop after clear(), leaving the scheduler without the
			// remaining jobs.
			throw new RuntimeException(e);
		}
	}
	
	private boolean existeSolicitacaoPendente(String jobName, BatchExecutor executor, BatchSituacaoSolicitacao situacao) {
		limparSessao();
		Criteria crit = getSession().createCriteria(BatchSolicitacao.class);
		crit.add(Restrictions.eq("jobName", jobName));
		crit.add(Restrictions.eq("batchExecutor", executor));
		crit.add(Restrictions.eq("batchSituacaoSolicitacao", situacao));
		crit.setProjection(Projections.rowCount());
		// The rowCount projection returns a Long, so any count above zero means a pending request
		// exists.
		return (Long) crit.uniqueResult() > 0;
	}

	public synchronized void pararProcessamento() {
		try {
			log.info("Parando processamento dos agendamentos de batch...");
			// standby stops triggers from firing but keeps the jobs, so isProcessamentoAtivo then
			// reports false.
			batchAgendamentoScheduler.standby();
		} catch (SchedulerException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean isProcessamentoAtivo() {
		try {
			// Active means started and not in standby; a scheduler that was never started reports
			// false.
			return batchAgendamentoScheduler.isStarted() && !batchAgendamentoScheduler.isInStandbyMode();
		} catch (SchedulerException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Quartz job whose fields are filled from the job data map through the setters below before
	 * executeInternal runs.
	 */
	public static class BatchAgendamentoJob extends QuartzJobBean {
		
		protected final Logger log = LoggerFactory.getLogger(getClass());
		
		private String jobName;
		private String jobParams;
		private Integer prioridade;
		private Integer batchExecutorId;
		
		@Override
		protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
			log.debug("Criando solicitação do batch " + jobName + " no executor = " + batchExecutorId);
			// The service is looked up through SpringContext, because this job has no injected
			// fields.
			BatchSolicitacaoService service = SpringContext.get(BatchSolicitacaoService.class);
			// The stored executor id is turned back into a BatchExecutor with valueOf.
			service.cadastrar(jobName, jobParams, prioridade, BatchExecutor.valueOf(batchExecutorId));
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
		public void setBatchExecutorId(Integer batchExecutorId) {
			this.batchExecutorId = batchExecutorId;
		}
		public Logger getLog() {
			return log;
		}
		public String getJobName() {
			return jobName;
		}
		public String getJobParams() {
			return jobParams;
		}
		public Integer getPrioridade() {
			return prioridade;
		}
		public Integer getBatchExecutorId() {
			return batchExecutorId;
		}
		
	}
}
