/*
 * Polls the queue of batch requests. Each run first marks pending requests past their end date as
 * EXPIRADA. It then sets to ABANDONED the Spring Batch job executions of requests served by
 * another application instance that are still starting, running or stopping. Finally it gives each
 * executor in BatchExecutor.asList() at most one pending request to run through
 * BatchSolicitacaoService.executar. Every step catches and logs its own failures, so one failing
 * step or executor does not stop the others, and the Hibernate session is cleared before each
 * query so rows changed by other transactions are read fresh.
 */
package norlano.websupport.task;

import norlano.websupport.SpringContext;
import norlano.websupport.batch.ThreadPoolJobOperator;
import norlano.websupport.entity.BatchExecutor;
import norlano.websupport.entity.BatchSituacaoSolicitacao;
import norlano.websupport.entity.BatchSolicitacao;
import norlano.websupport.service.BatchExecutorService;
import norlano.websupport.service.BatchJobOperatorService;
import norlano.websupport.service.BatchSolicitacaoService;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.hibernate.Criteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

@Task
public class BatchSolicitacaoTask extends BaseTask {

  @Inject
  private BatchExecutorService batchExecutorService;

  @Inject
  private BatchJobOperatorService batchJobOperatorService;

  @Inject
  private PlatformTransactionManager transactionManager;
  
  @Inject
  private JobRepository jobRepository;
  
  @Inject
  private JobExplorer jobExplorer;

  /**
   * Synchronized so two threads cannot run this on the same object at once; the cleanup steps run
   * once per call, before any executor is served.
   */
  @Override
  public synchronized void doExecute() {
    this.atualizarExpiradas();
    this.atualizarAbandonadas();
    for (BatchExecutor be : BatchExecutor.asList()) {
      doExecute(be);
    }
  }

  /**
   * An executor is skipped when it is inactive, when its launcher reports busy, or when it has no
   * eligible request; otherwise exactly one request is handed over.
   */
  private void doExecute(BatchExecutor executor) {
    try {
      // verificar se está ativo
      ThreadPoolJobOperator jobOperator = batchJobOperatorService.get(executor);
      if (!batchExecutorService.getSituacao(executor)) {
        log.debug("O executor " + executor.getId() + " está inativo");
        return;
      }
      if (jobOperator.getThreadPoolJobLauncher().isBusy()) {
        log.debug("O executor " + executor.getId() + " está ocupado");
        return;
      }
      // verificar a próxima solicitação
      BatchSolicitacao solicitacao = obterProximaSolicitacao(executor);
      if (solicitacao == null) {
        log.debug("Nenhum item na fila do executor " + executor.getId());
        return;
      }
      
      // executar
      BatchSolicitacaoService batchSolicitacaoService = SpringContext.get(BatchSolicitacaoService.class);
      batchSolicitacaoService.executar(solicitacao);
      
    } catch (Throwable t) {
      log.error("Falha ao processar a fila " + executor.getId() + " de solicitações de batch", t);
    }
  }

  /**
   * Picks a PENDENTE request of this executor whose validity window holds now, where a null start
   * or end counts as open. Ordering by prioridade ascending, then dataSolicitacao, means a request
   * with prioridade 1 made later beats one with prioridade 2 made earlier, and equal priorities go
   * oldest first. With at most one row, uniqueResult returns it or null.
   */
  private BatchSolicitacao obterProximaSolicitacao(BatchExecutor executor) {
    // importante para refletir atualização executada por outras transações/threads
    getSession().clear();
    Criteria crit = getSession().createCriteria(BatchSolicitacao.class);
    crit.add(Restrictions.eq("batchSituacaoSolicitacao", BatchSituacaoSolicitacao.PENDENTE));
    crit.add(Restrictions.eq("batchExecutor", executor));
    crit.add(Restrictions.or(Restrictions.isNull("dataInicioVigencia"), Restrictions.le(
        "dataInicioVigencia", new Date())));
    crit.add(Restrictions.or(Restrictions.isNull("dataFimVigencia"), Restrictions.ge(
        "dataFimVigencia", new Date())));
    crit.addOrder(Order.asc("prioridade"));
    crit.addOrder(Order.asc("dataSolicitacao"));
    crit.setMaxResults(1);
    return (BatchSolicitacao) crit.uniqueResult();
  }

  private void atualizarExpiradas() {
    try {
      // atualizar itens que excederam o período de validade
      // importante para refletir atualização executada por outras transações/threads
      getSession().clear();
      Criteria crit = getSession().createCriteria(BatchSolicitacao.class);
      // Only a request still PENDENTE past its end date expires.
      crit.add(Restrictions.eq("batchSituacaoSolicitacao", BatchSituacaoSolicitacao.PENDENTE));
      // The end date must be strictly before now, and a null dataFimVigencia never matches, so
      // requests without an end date never expire here.
      crit.add(Restrictions.lt("dataFimVigencia", new Date()));
      List<BatchSolicitacao> retorno = crit.list();
      // Each update goes through atualizarSolicitacao; an exception in one ends the loop for the
      // remaining requests and is caught below.
      for (BatchSolicitacao solicitacao : retorno) {
        log.info("Expirando solicitação de batch de ID " + solicitacao.getId());
        this.atualizarSolicitacao(solicitacao, BatchSituacaoSolicitacao.EXPIRADA);
      }
    } catch (Throwable t) {
      log.error("Falha ao expirar as solicitações de batch", t);
    }
  }

  private void atualizarAbandonadas() {
    try {
      // Atualizar itens que foram atendidos em outra instância da aplicação e que estão em estado não final
      getSession().clear();
      Criteria crit = getSession().createCriteria(BatchSolicitacao.class);
      crit.add(Restrictions.eq("batchSituacaoSolicitacao", BatchSituacaoSolicitacao.ATENDIDA));
      // Rows with a null instanciaAplicacao do not satisfy ne in SQL, so they are left out.
      crit.add(Restrictions.ne("instanciaAplicacao", BatchSolicitacaoService.INSTANCIA_APLICACAO));
      Disjunction d = Restrictions.disjunction();
      d.add(Restrictions.eq("jobExecutionStatus", BatchStatus.STARTING.toString()));
      d.add(Restrictions.eq("jobExecutionStatus", BatchStatus.STARTED.toString()));
      d.add(Restrictions.eq("jobExecutionStatus", BatchStatus.STOPPING.toString()));
      crit.add(d);
      List<BatchSolicitacao> retorno = crit.list();
      for (BatchSolicitacao solicitacao : retorno) {
        log.info("Marcando como Abandonada a solicitação de batch de ID " + solicitacao.getId());
        // Only the JobExecution stored through the JobRepository becomes ABANDONED; the request
        // itself keeps its ATENDIDA situation.
        JobExecution je = jobExplorer.getJobExecution(solicitacao.getJobExecutionId());
        je.setStatus(BatchStatus.ABANDONED);
        jobRepository.update(je);
      }
    } catch (Throwable t) {
      log.error(
          "Falha ao marcar como Abandonada as solicitações de batch atendidas em outra instância",
          t);
    }
  }

  /**
   * Stamps the new situation, the processing date and this instance's identifier, then updates the
   * row inside a TransactionTemplate built on the injected transaction manager.
   */
  private void atualizarSolicitacao(final BatchSolicitacao solicitacao, final BatchSituacaoSolicitacao status) {
    TransactionTemplate tt = new TransactionTemplate(transactionManager);

    tt.execute(new TransactionCallbackWithoutResult() {
      @Override
      protected void doInTransactionWithoutResult(TransactionStatus s) {
        solicitacao.setBatchSituacaoSolicitacao(status);
        solicitacao.setDataProcessamento(new Date());
        solicitacao.setInstanciaAplicacao(BatchSolicitacaoService.INSTANCIA_APLICACAO);
        getSession().update(solicitacao);
      }
    });
  }

}
