/*
 * Tests the batch schedule service on the embedded example server. processar registers one
 * schedule, starts processing, and waits until a request shows up on the schedule's executor. It
 * then stops processing, removes the schedule and moves any request still at situation id 0 to id
 * 4, so the next test on the same executor starts from zero. The JdbcTemplate and the recusa
 * helper come from BatchFilaTest, whose iniciar must run first. validacoes checks each
 * BusinessException message that cadastrar can raise.
 */
package norlano.exemplo;

import static norlano.exemplo.BatchFilaTest.jdbc;
import static norlano.exemplo.BatchFilaTest.recusa;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import norlano.websupport.SpringContext;
import norlano.websupport.entity.BatchAgendamento;
import norlano.websupport.entity.BatchExecutor;
import norlano.websupport.entity.jpa.PersistenceContextTemplate;
import norlano.websupport.service.BatchAgendamentoService;

/**
 * Agendamentos de batch: cada um ativo vira um job do Quartz que registra solicitações, ou uma
 * solicitação imediata.
 */
public class BatchAgendamentoTest {

	static BatchAgendamentoService servico;

	@BeforeClass
	public static void iniciar() throws Exception {
		// BatchFilaTest.iniciar starts the server and fills the static jdbc field that pendentes
		// and processar read; without it jdbc stays null.
		BatchFilaTest.iniciar();
		servico = SpringContext.get(BatchAgendamentoService.class);
	}

	/**
	 * Builds an unsaved gerarInventario schedule with quantidade=4. A null cron makes it
	 * immediate: agendamento(EXECUTOR8, null) has execucaoImediata true.
	 */
	private static BatchAgendamento agendamento(BatchExecutor executor, String cron) {
		BatchAgendamento a = servico.criar();
		a.setJobName("gerarInventario");
		a.setJobParams("quantidade=4");
		a.setBatchExecutor(executor);
		a.setExpressaoCron(cron);
		a.setExecucaoImediata(cron == null);
		return a;
	}

	private static int pendentes(BatchExecutor executor) {
		// Counts by JDBC, outside any persistence context, the requests on this executor whose
		// situation id is 0.
		return jdbc.queryForObject("select count(*) from BatchSolicitacao where batchExecutor_id = ? and batchSituacaoSolicitacao_id = 0",
				Integer.class, executor.getId());
	}

	/** Processa os agendamentos com só este cadastrado; depois o remove e cancela o que ficou pendente. */
	private static int processar(BatchAgendamento a, int vezes) throws Exception {
		servico.cadastrar(a);
		try {
			for (int i = 0; i < vezes; i++) {
				// Each pass runs inside a PersistenceContextTemplate. The immediate test calls it
				// twice to show that a second pass adds nothing while one request is still at 0.
				new PersistenceContextTemplate().execute(servico::iniciarProcessamento);
			}
			// The job fires on its own thread, so this polls up to 50 times at 100 ms, about 5 s,
			// until at least one request exists.
			for (int i = 0; i < 50 && pendentes(a.getBatchExecutor()) == 0; i++) {
				Thread.sleep(100);
			}
		} finally {
			// Runs even if polling throws, so the Quartz job does not keep firing during other
			// tests.
			servico.pararProcessamento();
			servico.remover(a);
		}
		Map<String, Object> s = jdbc.queryForMap("select top 1 * from BatchSolicitacao order by id desc");
		assertEquals("quantidade=4", s.get("jobParams"));
		int pendentes = pendentes(a.getBatchExecutor());
		// Runs after the count is taken, so the test still returns the number that was pending.
		jdbc.update("update BatchSolicitacao set batchSituacaoSolicitacao_id = 4 where batchExecutor_id = ? and batchSituacaoSolicitacao_id = 0",
				a.getBatchExecutor().getId());
		return pendentes;
	}

	@Test
	public void cronRegistraSolicitacaoQuandoDispara() throws Exception {
		// "* * * * * ?" fires every second, so at least one request should appear within the 5 s
		// poll.
		assertTrue(processar(agendamento(BatchExecutor.EXECUTOR7, "* * * * * ?"), 1) > 0);
	}

	@Test
	public void cronInvalidoGravadoNaoImpedeOsOutrosAgendamentos() throws Exception {
		// Hour 25 is outside 0–23, so this cron is invalid. It goes in through JDBC because
		// cadastrar refuses it (validacoes case 2).
		String invalida = "0 0 25 * * ?";
		jdbc.update("insert into BatchAgendamento (jobName, expressaoCron, execucaoImediata, ativo, batchExecutor_id) values (?, ?, 0, 1, ?)",
				"gerarInventario", invalida, BatchExecutor.EXECUTOR7.getId());
		try {
			assertTrue(processar(agendamento(BatchExecutor.EXECUTOR7, "* * * * * ?"), 1) > 0);
		} finally {
			jdbc.update("delete from BatchAgendamento where expressaoCron = ?", invalida);
		}
	}

	@Test
	public void imediatoRegistraUmaSolicitacaoSeNaoHaPendente() throws Exception {
		assertEquals(1, processar(agendamento(BatchExecutor.EXECUTOR8, null), 2));
	}

	@Test
	public void validacoes() {
		String[] mensagens = { "Informe o executor", "Informe a expressão Cron", "Expressão Cron inválida", "Informe o nome do processo", "formato inválido" };
		// Each index breaks exactly one field of an otherwise valid schedule, so mensagens[i] is
		// the only expected message. For example, i=4 leaves the trailing comma in "a=1,".
		for (int i = 0; i < mensagens.length; i++) {
			BatchAgendamento a = agendamento(BatchExecutor.EXECUTOR1, "0 0 12 * * ?");
			switch (i) {
			case 0: a.setBatchExecutor(null); break;
			case 1: a.setExpressaoCron(null); break;
			case 2: a.setExpressaoCron("0 0 25 * * ?"); break;
			case 3: a.setJobName(""); break;
			default: a.setJobParams("a=1,");
			}
			recusa(mensagens[i], () -> servico.cadastrar(a));
		}
		BatchAgendamento a = agendamento(BatchExecutor.EXECUTOR1, "0 0 12 * * ?");
		// Positive control: a value with a space, "x y", still passes validar.
		a.setJobParams("a=1,b=x y");
		servico.validar(a);
	}
}
