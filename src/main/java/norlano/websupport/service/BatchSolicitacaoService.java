/*
 * Manages batch job requests: it stores them as PENDENTE, lets them be cancelled or run once, and
 * controls the Quartz scheduler that drives the request queue. Each of cancelar and executar
 * reloads the request by id under a pessimistic UPGRADE lock and checks that it is still PENDENTE
 * before changing its state. executar starts the job through the executor's ThreadPoolJobOperator
 * and records ATENDIDA with the job execution id, or FALHA with the stack trace. Every finished
 * request is stamped with INSTANCIA_APLICACAO, a per-JVM identifier. autoiniciar runs after
 * construction and starts or parks the scheduler according to the app.batchSolicitacao setting.
 */
package norlano.websupport.service;

import norlano.websupport.batch.ThreadPoolJobOperator;
import norlano.websupport.entity.BatchExecutor;
import norlano.websupport.entity.BatchSituacaoSolicitacao;
import norlano.websupport.entity.BatchSolicitacao;
import norlano.websupport.exception.BusinessException;
import norlano.websupport.security.SecurityContext;

import com.google.common.base.Strings;

import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.configuration.support.AutomaticJobRegistrar;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class BatchSolicitacaoService extends BaseEntityService<BatchSolicitacao> {

	@Inject	private BatchExecutorService batchExecutorService;
	@Inject	private BatchJobOperatorService batchJobOperatorService;
	@Inject private Scheduler batchSolicitacaoScheduler;
	@Inject private AutomaticJobRegistrar jobRegistrar;

	/**
	 * Identifier of this JVM run that is written on every request it processes or cancels, shaped
	 * like "myhost-UID-482913".
	 */
	public final static String INSTANCIA_APLICACAO;
	static {
		String server = "";
		try {
			// If the host name cannot be resolved, the prefix stays empty and the value is just
			// "UID-" plus the number.
			server += InetAddress.getLocalHost().getHostName() + "-";
		} catch (UnknownHostException e) {
		}
		Random r =  new Random(System.currentTimeMillis());
		// nextDouble is in [0, 1), so the suffix is an integer from 0 to 999999; for example,
		// 0.4829137 becomes 482913.
		INSTANCIA_APLICACAO = server + "UID-" + (long)(1000000*r.nextDouble());
	}

	/**
	 * Finds the request whose stored jobExecutionId matches the job of the running step.
	 * uniqueResult returns null when no request matches.
	 */
	public BatchSolicitacao obterSolicitacaoQueOriginouBatch(ChunkContext chunkContext) {
		Criteria crit = getSession().createCriteria(BatchSolicitacao.class);
		// Matches on the id that executar stored after the launch.
		crit.add(Restrictions.eq("jobExecutionId", chunkContext.getStepContext().getStepExecution().getJobExecutionId()));
		return (BatchSolicitacao) crit.uniqueResult();
	}

	@Override
	public Class<BatchSolicitacao> getTipoEntidade() {
		return BatchSolicitacao.class;
	}

	/**
	 * Each argument that is null or empty adds no filter. Text filters match anywhere in the
	 * value, and dataLimite is an inclusive upper bound on the request date.
	 */
	public List<BatchSolicitacao> pesquisarUltimas(Date dataLimite, String jobName, String jobParams, BatchExecutor executor, BatchSituacaoSolicitacao situacao, BatchStatus jobStatus, Integer quantidade, String fetch) {
		Criteria crit = createCriteria();
		if (dataLimite != null) {
			crit.add(Restrictions.le("dataSolicitacao", dataLimite));
		}
		if (!Strings.isNullOrEmpty(jobName)) {
			crit.add(Restrictions.like("jobName", jobName, MatchMode.ANYWHERE));
		}
		if (!Strings.isNullOrEmpty(jobParams)) {
			crit.add(Restrictions.like("jobParams", jobParams, MatchMode.ANYWHERE));
		}
		if (executor != null) {
			crit.add(Restrictions.eq("batchExecutor", executor));
		}
		if (situacao != null) {
			crit.add(Restrictions.eq("batchSituacaoSolicitacao", situacao));
		}
		if (jobStatus != null) {
			// The status is compared as its enum name, because the column holds text.
			crit.add(Restrictions.eq("jobExecutionStatus", jobStatus.toString()));
		}
		crit.addOrder(org.hibernate.criterion.Order.desc("dataSolicitacao"));
		// The second sort key breaks ties between requests with the same date, so the order is
		// always the same.
		crit.addOrder(org.hibernate.criterion.Order.desc("id"));

		//limita a quantidade de registros
		if (quantidade != null) {
			// A null quantidade returns every match.
			crit.setMaxResults(quantidade);
		}
		setFetchJoin(crit, fetch);

		return crit.list();
	}

	public List<BatchSolicitacao> pesquisarUltimas(int quantidade, String fetch) {
		Criteria crit = createCriteria();
		crit.addOrder(org.hibernate.criterion.Order.desc("dataSolicitacao"));
		crit.addOrder(org.hibernate.criterion.Order.desc("id"));

		// A zero or negative quantidade means no limit, not an empty result.
		if (quantidade > 0) {
			crit.setMaxResults(quantidade);
		}
		setFetchJoin(crit, fetch);

		return crit.list();
	}

	@Override
	public BatchSolicitacao criar() {
		BatchSolicitacao bs = new BatchSolicitacao();
		bs.setPrioridade(BatchSolicitacao.PRIORIDADE_NORMAL);
		return bs;
	}

	/**
	 * Copies only the job name, parameters, executor and priority. All state, dates and results
	 * are left unset, so the copy can pass the checks in cadastrar.
	 */
	public BatchSolicitacao criar(BatchSolicitacao modelo) {
		BatchSolicitacao novaSolicitacao = new BatchSolicitacao();
		novaSolicitacao.setJobName(modelo.getJobName());
		novaSolicitacao.setJobParams(modelo.getJobParams());
		novaSolicitacao.setBatchExecutor(modelo.getBatchExecutor());
		novaSolicitacao.setPrioridade(modelo.getPrioridade());

		return novaSolicitacao;
	}

	@Override
	@Transactional
	public void cadastrar(BatchSolicitacao entidade) {
		// Rejects any field that the service itself manages, so a request can only enter with a
		// clean state.
		if (entidade.getDataSolicitacao() != null) {
			throw new BusinessException("Data da solicitação não pode ser informada na solicitação de batch");
		}
		// INVALIDO is the only state allowed on input, and it is overwritten with PENDENTE below.
		if (entidade.getBatchSituacaoSolicitacao() != null && !entidade.getBatchSituacaoSolicitacao().equals(BatchSituacaoSolicitacao.INVALIDO)) {
			throw new BusinessException("Situação da solicitação não pode ser informada na solicitação de batch");
		}
		if (entidade.getDataProcessamento() != null) {
			throw new BusinessException("Data de processamento não pode ser informada na solicitação de batch");
		}
		if (entidade.getRetornoProcessamento() != null) {
			throw new BusinessException("Retorno de processamento não pode ser informado na solicitação de batch");
		}
		if (entidade.getInstanciaAplicacao() != null) {
			throw new BusinessException("Instância da aplicação não pode ser informada na solicitação de batch");
		}
		if (entidade.getJobExecutionId() != null) {
			throw new BusinessException("JobExecutionId não pode ser informado na solicitação de batch");
		}
		if (entidade.getJobExecutionStatus() != null) {
			throw new BusinessException("JobExecutionStatus não pode ser informado na solicitação de batch");
		}

		entidade.setDataSolicitacao(new Date());
		entidade.setBatchSituacaoSolicitacao(BatchSituacaoSolicitacao.PENDENTE);
		// The validity check runs after the date and state are set. An end date equal to the start
		// date passes; one day earlier throws.
		if (entidade.getDataInicioVigencia() != null && entidade.getDataFimVigencia() != null && entidade.getDataFimVigencia().before(entidade.getDataInicioVigencia())) {
			throw new BusinessException("Data início vigência está após a data fim");
		}
		super.cadastrar(entidade);
		destacar(entidade);
	}

	@Transactional
	public BatchSolicitacao cadastrar(String jobName, String jobParams, BatchExecutor executor) {
		return cadastrar(jobName, jobParams, BatchSolicitacao.PRIORIDADE_NORMAL, executor);
	}

	@Transactional
	public BatchSolicitacao cadastrar(String jobName, String jobParams, Integer prioridade, BatchExecutor executor) {
		BatchSolicitacao solicitacao = new BatchSolicitacao();
		solicitacao.setJobName(jobName);
		solicitacao.setJobParams(jobParams);
		solicitacao.setPrioridade(prioridade);
		solicitacao.setBatchExecutor(executor);

		cadastrar(solicitacao);
		return solicitacao;
	}

	@Transactional
	public void cancelar(BatchSolicitacao s) {
		destacar(s);
		// UPGRADE takes a pessimistic row lock. Because of it, a concurrent executar or cancelar
		// waits here and then sees the new state instead of PENDENTE.
		BatchSolicitacao solicitacao = obterPorIdLock(s.getId(), LockOptions.UPGRADE);

		if (!solicitacao.getBatchSituacaoSolicitacao().equals(BatchSituacaoSolicitacao.PENDENTE)) {
			throw new BusinessException("A solicitação de batch não está na situação PENDENTE");
		}
		
		solicitacao.setBatchSituacaoSolicitacao(BatchSituacaoSolicitacao.CANCELADO);
		solicitacao.setDataProcessamento(new Date());
		// The return text records the cancelling user's name from SecurityContext.
		solicitacao.setRetornoProcessamento("Usuário '" + SecurityContext.getUsername() + "' cancelou essa solicitação");
		solicitacao.setInstanciaAplicacao(INSTANCIA_APLICACAO);
		// State changes reach the entity through its own alterar, because this service's alterar
		// always throws.
		solicitacao.alterar();
	}

	@Override
	public void alterar(BatchSolicitacao entidade) {
		throw new BusinessException("Essa operação não é permitida");
	}

	@Override
	public void remover(BatchSolicitacao entidade) {
		throw new BusinessException("Essa operação não é permitida");
	}

	/**
	 * The no-rollback rule keeps the FALHA state written in the catch block even though a
	 * RuntimeException is thrown afterwards.
	 */
	@Transactional(noRollbackFor = RuntimeException.class)
	public void executar(BatchSolicitacao s) {
		destacar(s);
		// The locked reload is used for every change below; the caller's instance is not.
		BatchSolicitacao solicitacao = obterPorIdLock(s.getId(), LockOptions.UPGRADE);

		// This check and the executor checks sit outside the try block, so a request that is not
		// pending, or an executor that is inactive or busy, throws without marking the request
		// FALHA.
		if (!solicitacao.getBatchSituacaoSolicitacao().equals(BatchSituacaoSolicitacao.PENDENTE)) {
			throw new BusinessException("A solicitação de batch não está na situação PENDENTE");
		}

		BatchExecutor executor = solicitacao.getBatchExecutor(); 
		final ThreadPoolJobOperator jobOperator = batchJobOperatorService.get(executor);

		if (!batchExecutorService.getSituacao(executor)) {
			throw new BusinessException("O executor " + executor.getId() + " está inativo");
		}
		if (jobOperator.getThreadPoolJobLauncher().isBusy()) {
			throw new BusinessException("O executor " + executor.getId() + " está ocupado");
		}
		try {
			jobRegistrar.start();

			//inicia o job em uma thread separada e aguarda o seu término, guardando o resultado ou o erro
			final AtomicReference<Long> executionId = new AtomicReference<Long>(); 
			final AtomicReference<Throwable> throwable = new AtomicReference<Throwable>(); 
			// The job starts on a new thread, and join blocks until startNextInstance returns, so
			// the call stays synchronous. Any Throwable is carried back through the
			// AtomicReference and rethrown on this thread, where the catch records it.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Long execId = jobOperator.startNextInstance(solicitacao.getJobName(), solicitacao.getJobParams());
						executionId.set(execId);
					} catch (Throwable t) {
						throwable.set(t);
					}
				}
			});
			t.start();
			t.join();
			if (throwable.get() != null) {
				throw throwable.get();
			}
			
			solicitacao.setBatchSituacaoSolicitacao(BatchSituacaoSolicitacao.ATENDIDA);
			solicitacao.setDataProcessamento(new Date());
			// This stored id is what obterSolicitacaoQueOriginouBatch matches against later.
			solicitacao.setJobExecutionId(executionId.get());
			solicitacao.setInstanciaAplicacao(INSTANCIA_APLICACAO);
			solicitacao.alterar();
		} catch (Throwable e) {
			StringWriter writer = new java.io.StringWriter();
			e.printStackTrace(new java.io.PrintWriter(writer));
			// The full stack trace becomes the request's return text.
			String retorno = writer.toString();
			
			solicitacao.setBatchSituacaoSolicitacao(BatchSituacaoSolicitacao.FALHA);
			solicitacao.setDataProcessamento(new Date());
			solicitacao.setRetornoProcessamento(retorno);
			solicitacao.setInstanciaAplicacao(INSTANCIA_APLICACAO);
			solicitacao.alterar();

			// The message names the id, job and parameters so the failed request can be identified
			// from logs.
			throw new RuntimeException("Falha ao processar solicitação de batch (ID=" + solicitacao.getId() + ",jobName=" + solicitacao.getJobName() + ",jobParams=" + solicitacao.getJobParams() + ")", e);
		}
	}

	/**
	 * Inicia o processamento da fila de solicitações de batch automaticamente 
	 * de acordo com a configuração "app.batchSolicitacao" nos arquivos de properties.
	 */	
	@PostConstruct
	public synchronized void autoiniciar() {
		//verifica se a configuração manual desativa o processamento automático
		if (!configuracao.getBoolean("app.batchSolicitacao")) {
			log.debug("O processamento da fila de solicitações de batch está desativado.");
			// When the setting is off, an already running scheduler is put on standby instead of
			// being left active.
			if (isProcessamentoAtivo()) {
				pararProcessamento();
			}
			return;
		}

		// With the setting on in a disallowed environment, the BusinessException propagates out of
		// bean initialization.
		iniciarProcessamento();
	}

	public synchronized void iniciarProcessamento() {
		//validamos para só ativar a fila nos ambientes: desenvolvimento, teste, homologacao e *batch
		if (configuracao.isDesenvolvimento() || configuracao.isHomologacao() || configuracao.isBatch() || configuracao.isTeste()) {
			try {
				log.info("Iniciando processamento da fila de solicitações de batch...");
				batchSolicitacaoScheduler.start();
			} catch (SchedulerException e) {
				throw new RuntimeException(e);
			}
		} else {
			throw new BusinessException("A fila de solicitações de batch pode ser ativada apenas nos ambientes: desenvolvimento, teste, homologacao e *batch");
		}
	}

	public synchronized void pararProcessamento() {
		try {
			log.info("Parando processamento da fila de solicitações de batch...");
			// Standby only pauses trigger firing; a later start resumes it, whereas a shutdown
			// could not be restarted.
			batchSolicitacaoScheduler.standby();
		} catch (SchedulerException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean isProcessamentoAtivo() {
		try {
			// A scheduler that was started and then put on standby reports false here.
			return batchSolicitacaoScheduler.isStarted() && !batchSolicitacaoScheduler.isInStandbyMode();
		} catch (SchedulerException e) {
			throw new RuntimeException(e);
		}
	}
}
