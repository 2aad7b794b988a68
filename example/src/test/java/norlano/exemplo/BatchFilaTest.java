/*
 * Tests the batch request queue on the embedded example server. Requests are registered on an
 * executor and then moved through their situations in one of three ways: processing started by
 * iniciarProcessamento, a direct executar, or a single run of BatchSolicitacaoTask. The tests
 * reread the database until the expected situation or the end of the job appears. The static
 * fields and the helpers ler, recusa, aguardar and aguardarFim are shared with
 * BatchAgendamentoTest, so iniciar must run before any of them. Tests that start processing,
 * deactivate an executor or change the environment undo it in finally, because later tests use the
 * same executors.
 */
package norlano.exemplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.explore.JobExplorer;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.jdbc.core.JdbcTemplate;

import norlano.websupport.Configuracao;
import norlano.websupport.SpringContext;
import norlano.websupport.entity.BatchExecutor;
import norlano.websupport.entity.BatchSituacaoSolicitacao;
import norlano.websupport.entity.BatchSolicitacao;
import norlano.websupport.entity.jpa.PersistenceContextTemplate;
import norlano.websupport.exception.BusinessException;
import norlano.websupport.service.BatchAgendamentoService;
import norlano.websupport.service.BatchExecutorService;
import norlano.websupport.service.BatchJobOperatorService;
import norlano.websupport.service.BatchSolicitacaoService;
import norlano.websupport.task.BatchSolicitacaoTask;

/**
 * Fila de solicitações de batch: o processamento roda os jobs do exemplo nos seus executores.
 */
public class BatchFilaTest {

	static BatchSolicitacaoService servico;
	/**
	 * Used for raw SQL checks and for inserting rows that the services would refuse.
	 */
	static JdbcTemplate jdbc;

	@BeforeClass
	public static void iniciar() throws Exception {
		ExemploServidor.iniciar();
		servico = SpringContext.get(BatchSolicitacaoService.class);
		jdbc = new JdbcTemplate(SpringContext.get(DataSource.class));
	}

	/** Relê a solicitação do banco. */
	static BatchSolicitacao ler(Integer id) {
		// The lambda cannot assign a local variable, so the AtomicReference carries the result out
		// of the persistence context opened for the lookup.
		AtomicReference<BatchSolicitacao> s = new AtomicReference<>();
		new PersistenceContextTemplate().execute(() -> s.set(servico.obterPorId(id, null)));
		return s.get();
	}

	static void recusa(String mensagem, Runnable acao) {
		// If acao completes, fail throws an AssertionError. That is not a BusinessException, so it
		// propagates, as does any other exception type.
		try {
			acao.run();
			fail(mensagem);
		} catch (BusinessException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(mensagem));
		}
	}

	static void executarTarefa() {
		// Runs one pass of the task synchronously on the test thread.
		SpringContext.get(BatchSolicitacaoTask.class).execute();
	}

	static BatchSolicitacao aguardar(BatchSolicitacao s, BatchSituacaoSolicitacao situacao) throws Exception {
		// Polls up to 300 times at 100 ms, about 30 s, rereading the row each time. On timeout,
		// the assertEquals below reports the last situation seen.
		for (int i = 0; i < 300 && !situacao.equals(s.getBatchSituacaoSolicitacao()); i++) {
			Thread.sleep(100);
			s = ler(s.getId());
		}
		assertEquals(situacao, s.getBatchSituacaoSolicitacao());
		return s;
	}

	static JobExecution aguardarFim(Long id) throws Exception {
		JobExplorer explorer = SpringContext.get(JobExplorer.class);
		JobExecution je = explorer.getJobExecution(id);
		// Same polling on the Spring Batch execution until its end time is set. On timeout it
		// returns the last read without asserting.
		for (int i = 0; i < 300 && je.getEndTime() == null; i++) {
			Thread.sleep(100);
			je = explorer.getJobExecution(id);
		}
		return je;
	}

	@Test
	public void processamentoRodaASolicitacaoAteAtendida() throws Exception {
		BatchSolicitacao s = servico.cadastrar("gerarInventario", "quantidade=7", BatchExecutor.EXECUTOR1);
		servico.iniciarProcessamento();
		try {
			s = aguardar(s, BatchSituacaoSolicitacao.ATENDIDA);
		} finally {
			// Stops processing even when waiting fails, so it does not keep running into other
			// tests.
			servico.pararProcessamento();
		}
		assertEquals(BatchStatus.COMPLETED, aguardarFim(s.getJobExecutionId()).getStatus());
		int produtos = jdbc.queryForObject("select count(*) from Produto", Integer.class);
		// Expects one Inventario row with quantidade 7 for each Produto, tagged with this job
		// execution id. With 5 products, 5 rows.
		assertEquals(produtos, (int) jdbc.queryForObject("select count(*) from Inventario where quantidade = 7 and jobExecutionId = ?", Integer.class, s.getJobExecutionId()));
		assertEquals("COMPLETED", ler(s.getId()).getJobExecutionStatus());
	}

	@Test
	public void parametroInvalidoDaFalhaComOErro() throws Exception {
		// "muitos" is not a number. The job's parameter check rejects it, and that error text ends
		// up in retornoProcessamento.
		BatchSolicitacao s = servico.cadastrar("gerarInventario", "quantidade=muitos", BatchExecutor.EXECUTOR2);
		executarTarefa();
		// Waits by polling rather than assuming the run has ended when the task returns.
		s = aguardar(s, BatchSituacaoSolicitacao.FALHA);
		assertTrue(s.getRetornoProcessamento(), s.getRetornoProcessamento().contains("JobParametersInvalidException: O parâmetro quantidade"));
	}

	@Test
	public void cancelaERecusaAsOutrasOperacoes() {
		BatchSolicitacao s = servico.cadastrar("gerarInventario", "quantidade=1", BatchExecutor.EXECUTOR1);
		servico.cancelar(s);
		BatchSolicitacao cancelada = ler(s.getId());
		assertEquals(BatchSituacaoSolicitacao.CANCELADO, cancelada.getBatchSituacaoSolicitacao());
		assertTrue(cancelada.getRetornoProcessamento().contains("cancelou essa solicitação"));
		// Once canceled, both cancel and executar require PENDENTE, while alterar and remover are
		// refused outright.
		recusa("não está na situação PENDENTE", () -> servico.cancelar(cancelada));
		recusa("não está na situação PENDENTE", () -> servico.executar(cancelada));
		recusa("Essa operação não é permitida", () -> servico.alterar(cancelada));
		recusa("Essa operação não é permitida", () -> servico.remover(cancelada));
	}

	@Test
	public void cadastrarRecusaOsCamposDoProcessamento() {
		String[] mensagens = { "Data da solicitação", "Situação da solicitação", "Data de processamento", "Retorno de processamento",
				"Instância da aplicação", "JobExecutionId", "JobExecutionStatus", "Data início vigência está após a data fim" };
		// Each index sets one field that only processing may fill. The last case puts the start of
		// validity (2000 ms) after its end (1000 ms).
		for (int i = 0; i < mensagens.length; i++) {
			BatchSolicitacao s = servico.criar();
			s.setJobName("gerarInventario");
			s.setBatchExecutor(BatchExecutor.EXECUTOR1);
			switch (i) {
			case 0: s.setDataSolicitacao(new Date()); break;
			case 1: s.setBatchSituacaoSolicitacao(BatchSituacaoSolicitacao.ATENDIDA); break;
			case 2: s.setDataProcessamento(new Date()); break;
			case 3: s.setRetornoProcessamento("x"); break;
			case 4: s.setInstanciaAplicacao("x"); break;
			case 5: s.setJobExecutionId(1L); break;
			case 6: s.setJobExecutionStatus("COMPLETED"); break;
			default: s.setDataInicioVigencia(new Date(2000)); s.setDataFimVigencia(new Date(1000));
			}
			recusa(mensagens[i], () -> servico.cadastrar(s));
		}
	}

	@Test
	public void expiraAsVencidasEAbandonaAsDeOutraInstancia() throws Exception {
		BatchSolicitacao s = servico.criar();
		s.setJobName("gerarInventario");
		s.setJobParams("quantidade=1");
		s.setBatchExecutor(BatchExecutor.EXECUTOR1);
		// Validity ended one minute ago, so the task should mark the request EXPIRADA instead of
		// running it.
		s.setDataFimVigencia(new Date(System.currentTimeMillis() - 60000));
		servico.cadastrar(s);
		// Creates a real Spring Batch execution and links it to a raw row with executor id 8,
		// situation id 1 and another instance id. The task should then mark that execution
		// ABANDONED.
		JobExecution je = SpringContext.get(JobRepository.class).createJobExecution("outraInstancia",
				new JobParametersBuilder().addLong("t", System.nanoTime()).toJobParameters());
		jdbc.update("insert into BatchSolicitacao (batchExecutor_id, batchSituacaoSolicitacao_id, jobName, jobExecutionId, instanciaAplicacao) values (?, ?, ?, ?, ?)",
				8, 1, "outraInstancia", je.getId(), "outra-UID-1");

		executarTarefa();
		assertEquals(BatchSituacaoSolicitacao.EXPIRADA, ler(s.getId()).getBatchSituacaoSolicitacao());
		assertEquals(BatchStatus.ABANDONED, SpringContext.get(JobExplorer.class).getJobExecution(je.getId()).getStatus());
	}

	@Test
	public void naoExpiraAJaProcessada() {
		BatchSolicitacao s = servico.criar();
		s.setJobName("gerarInventario");
		s.setBatchExecutor(BatchExecutor.EXECUTOR1);
		s.setDataFimVigencia(new Date(System.currentTimeMillis() - 60000));
		servico.cadastrar(s);
		// Already canceled before the task runs, so the expired end date must not overwrite
		// CANCELADO.
		servico.cancelar(s);

		executarTarefa();
		assertEquals(BatchSituacaoSolicitacao.CANCELADO, ler(s.getId()).getBatchSituacaoSolicitacao());
	}

	@Test
	public void executorOcupadoOuInativoDeixaPendente() throws Exception {
		// lerMensagens with segundos=2 keeps EXECUTOR3 busy. The loop waits up to 5 s for its
		// launcher to report busy, so the next executar surely finds it occupied.
		BatchSolicitacao longa = servico.cadastrar("lerMensagens", "segundos=2", BatchExecutor.EXECUTOR3);
		servico.executar(longa);
		for (int i = 0; i < 50 && !SpringContext.get(BatchJobOperatorService.class).get(BatchExecutor.EXECUTOR3).getThreadPoolJobLauncher().isBusy(); i++) {
			Thread.sleep(100);
		}
		BatchSolicitacao s = servico.cadastrar("gerarInventario", "quantidade=1", BatchExecutor.EXECUTOR3);
		recusa("está ocupado", () -> servico.executar(s));
		// While the executor is busy, the task leaves the request PENDENTE instead of failing it.
		executarTarefa();
		assertEquals(BatchSituacaoSolicitacao.PENDENTE, ler(s.getId()).getBatchSituacaoSolicitacao());

		// Waits for the long job to finish so the executor is free, leaving inactivity as the only
		// reason for the next refusal.
		aguardarFim(ler(longa.getId()).getJobExecutionId());
		BatchExecutorService executores = SpringContext.get(BatchExecutorService.class);
		executores.setSituacao(BatchExecutor.EXECUTOR3, false);
		try {
			recusa("está inativo", () -> servico.executar(s));
			executarTarefa();
			assertEquals(BatchSituacaoSolicitacao.PENDENTE, ler(s.getId()).getBatchSituacaoSolicitacao());
		} finally {
			// Reactivates the executor and cancels s, so s does not run later on EXECUTOR3.
			executores.setSituacao(BatchExecutor.EXECUTOR3, true);
			servico.cancelar(s);
		}
	}

	@Test
	public void processamentoSoNosAmbientesPermitidos() {
		Configuracao configuracao = SpringContext.get(Configuracao.class);
		String ambiente = configuracao.get("app.ambiente");
		// With app.ambiente set to "producao", both services refuse to start processing. The value
		// is restored in finally, and assertFalse confirms the refused start left processing off.
		configuracao.loadPropertiesFromMap(Collections.singletonMap("app.ambiente", "producao"));
		try {
			recusa("pode ser ativada apenas nos ambientes", servico::iniciarProcessamento);
			recusa("pode ser ativada apenas nos ambientes", SpringContext.get(BatchAgendamentoService.class)::iniciarProcessamento);
		} finally {
			configuracao.loadPropertiesFromMap(Collections.singletonMap("app.ambiente", ambiente));
		}
		assertFalse(servico.isProcessamentoAtivo());
	}
}
