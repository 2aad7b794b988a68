/*
 * Works the batch process screens through PaginaJsf.clicar, which sends PrimeFaces ajax requests
 * rendering @all, then checks the effects in the database through BatchFilaTest's JdbcTemplate and
 * in the Spring services. Setup runs BatchFilaTest.iniciar, and aguardarFim from that class waits
 * for a job execution to end. ultima reads the row with the highest id, so checks assume the row
 * just written by the screen is the newest. Field names with a leading ":" are prefixed by clicar
 * with the form id of the clicked component.
 */
package norlano.exemplo;

import static norlano.exemplo.BatchFilaTest.aguardarFim;
import static norlano.exemplo.BatchFilaTest.jdbc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.batch.core.BatchStatus;

import norlano.websupport.SpringContext;
import norlano.websupport.entity.BatchExecutor;
import norlano.websupport.entity.BatchSolicitacao;
import norlano.websupport.service.BatchAgendamentoService;
import norlano.websupport.service.BatchExecutorService;
import norlano.websupport.service.BatchSolicitacaoService;

/**
 * Telas de processos batch (view/processosBatch.xhtml e view/detalhesProcessoBatch.xhtml), pelos
 * seus botões.
 */
public class ProcessosBatchTelaTest {

	private static final String TELA = "/app/view/processosBatch.xhtml";

	@BeforeClass
	public static void iniciar() throws Exception {
		BatchFilaTest.iniciar();
	}

	private static Map<String, Object> ultima(String tabela) {
		// The highest id is taken as the row most recently inserted by the screen.
		return jdbc.queryForMap("select top 1 * from " + tabela + " order by id desc");
	}

	@Test
	public void solicitacoesCadastraExecutaECancela() throws Exception {
		PaginaJsf t = new PaginaJsf(TELA);
		assertTrue(t.html.contains("<option value=\"gerarInventario\">"));
		// Two requests are created so the table has rows 0 and 1; row 0 is the newest.
		for (int i = 0; i < 2; i++) {
			t.clicar("abas:formSolicitacoes1:nova", "@this");
			// The dialog processes its whole form, and a saved request returns "fechar":true in
			// the callback args.
			assertTrue(t.clicar("formSolicitacaoEdicao:cadastrar", "@form", ":jobName", "gerarInventario", ":executor", "EXECUTOR4",
					":params", "quantidade=3", ":prioridade", "10", ":inicio", "", ":fim", "").contains("\"fechar\":true"));
		}
		t.clicar("abas:formSolicitacoes2:tbl:0:cancelar", "@this");
		// Cancelling row 0 changes the newest request.
		assertEquals(4, ultima("BatchSolicitacao").get("batchSituacaoSolicitacao_id"));

		t.clicar("abas:formSolicitacoes2:tbl:1:executar", "@this");
		// The executed request is taken as the id just below the newest, which assumes the two
		// creations got consecutive ids.
		Map<String, Object> executada = jdbc.queryForMap("select * from BatchSolicitacao where id = ?", (Integer) ultima("BatchSolicitacao").get("id") - 1);
		assertEquals(1, executada.get("batchSituacaoSolicitacao_id"));
		// Executing stores the Spring Batch job execution id on the request, which is what
		// aguardarFim waits on.
		Long execucao = (Long) executada.get("jobExecutionId");
		assertEquals(BatchStatus.COMPLETED, aguardarFim(execucao).getStatus());
		// The screen links each execution id to its details page.
		assertTrue(new PaginaJsf(TELA).html.contains("?id=" + execucao + "\">" + execucao + "</a>"));
	}

	/** Os campos do diálogo de agendamento: toda segunda às 08:30 no modo simples. */
	private static String[] agendamento(String modo, String cron) {
		// In SIMPLES mode the cron field is left empty and the expression is built from repeticao,
		// diaSemana, hora and minuto; mes and diaMes are sent but do not appear in the weekly
		// expression.
		return new String[] { ":jobName", "gerarInventario", ":executor", "EXECUTOR5", ":params", "quantidade=1", ":prioridade", "10",
				":ativo", "on", ":modo", modo, ":repeticao", "SEMANAL", ":mes", "1", ":diaMes", "1", ":diaSemana", "2", ":hora", "08",
				":minuto", "30", ":cron", cron };
	}

	@Test
	public void agendamentosCadastraAlteraDesativaERemove() throws Exception {
		PaginaJsf t = new PaginaJsf(TELA);
		t.clicar("abas:formAgendamentos2:novo", "@this");
		assertTrue(t.clicar("formAgendamentoEdicao:cadastrar", "@form", agendamento("SIMPLES", "")).contains("\"fechar\":true"));
		// Built as seconds 0, minute 30, hour 8, any day of month, every month, day of week 2, any
		// year.
		assertEquals("0 30 8 ? * 2 *", ultima("BatchAgendamento").get("expressaoCron"));

		t.clicar("abas:formAgendamentos2:tbl:0:editar", "@this");
		// Editing reloads the dialog with the stored repetition selected.
		assertTrue(t.html.contains("value=\"SEMANAL\" selected"));
		t.clicar("formAgendamentoEdicao:alterar", "@form", agendamento("AVANCADO", "0 0 12 * * ?"));
		assertEquals("0 0 12 * * ?", ultima("BatchAgendamento").get("expressaoCron"));
		// The list shows the mode and the expression.
		assertTrue(t.html.contains("AVANÇADO 0 0 12 * * ?"));
		// o agendamento avançado não tem a repetição simples no diálogo e se altera
		t.clicar("abas:formAgendamentos2:tbl:0:editar", "@this");
		// In advanced mode the dialog renders no repetition field.
		assertFalse(t.html.contains("formAgendamentoEdicao:repeticao"));
		t.clicar("formAgendamentoEdicao:alterar", "@form", agendamento("AVANCADO", "0 0/3 * * * ?"));
		assertEquals("0 0/3 * * * ?", ultima("BatchAgendamento").get("expressaoCron"));

		t.clicar("abas:formAgendamentos2:tbl:0:ativo", "@this");
		// Clicking ativo turns the schedule off.
		assertEquals(false, ultima("BatchAgendamento").get("ativo"));
		// Asking for the next run of an inactive schedule answers with a hypothetical run rather
		// than an error.
		assertTrue(t.clicar("abas:formAgendamentos2:tbl:0:proxima", "@this").contains("Se o agendamento estivesse ativo"));
		Object id = ultima("BatchAgendamento").get("id");
		t.clicar("abas:formAgendamentos2:tbl:0:remover", "@this");
		// A count of zero shows the row was deleted.
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from BatchAgendamento where id = ?", Integer.class, id));
	}

	@Test
	public void errosDosCamposAparecemSemAtualizarAPagina() throws Exception {
		PaginaJsf t = new PaginaJsf(TELA);
		t.clicar("abas:formSolicitacoes1:nova", "@this");
		// Nothing is asked to render, so the invalid date text comes back quoted in the response
		// without the page being rebuilt.
		t.ajax("formSolicitacaoEdicao:cadastrar", "formSolicitacaoEdicao", "", "formSolicitacaoEdicao", "formSolicitacaoEdicao",
				"formSolicitacaoEdicao:inicio", "amanhã");
		assertTrue(t.html, t.html.contains("'amanhã'"));
		t.ajax("abas:formSolicitacoes1:pesquisar", "abas:formSolicitacoes1", "", "abas:formSolicitacoes1", "abas:formSolicitacoes1",
				"abas:formSolicitacoes1:filtroData", "ontem");
		assertTrue(t.html, t.html.contains("'ontem'"));
	}

	@Test
	public void executoresEProcessamentosLigamEDesligam() throws Exception {
		BatchExecutorService executores = SpringContext.get(BatchExecutorService.class);
		PaginaJsf t = new PaginaJsf(TELA);
		// Row 9 of the executors table is EXECUTOR102; each click switches its situation, checked
		// through the service.
		t.clicar("abas:formExecutores2:tbl:9:situacao", "@form");
		assertFalse(executores.getSituacao(BatchExecutor.EXECUTOR102));
		t.clicar("abas:formExecutores2:tbl:9:situacao", "@form");
		assertTrue(executores.getSituacao(BatchExecutor.EXECUTOR102));

		BatchSolicitacaoService fila = SpringContext.get(BatchSolicitacaoService.class);
		BatchAgendamentoService agendamentos = SpringContext.get(BatchAgendamentoService.class);
		// "on" ticks the processing checkbox; the later posts leave it out, which unticks it and
		// turns processing off.
		t.clicar("abas:formSolicitacoes1:aplicar", "@form", ":processando", "on");
		t.clicar("abas:formAgendamentos2:aplicar", "@form", ":processando", "on");
		assertTrue(fila.isProcessamentoAtivo() && agendamentos.isProcessamentoAtivo());
		t.clicar("abas:formSolicitacoes1:aplicar", "@form");
		assertTrue(t.clicar("abas:formAgendamentos2:aplicar", "@form").contains("O processamento dos agendamentos foi desativado."));
		assertFalse(fila.isProcessamentoAtivo() || agendamentos.isProcessamentoAtivo());
	}

	@Test
	public void detalhesMostramOJobEmExecucaoEParamNo() throws Exception {
		BatchSolicitacaoService fila = SpringContext.get(BatchSolicitacaoService.class);
		// A job with segundos=60 is still running while the screens are checked and stopped.
		BatchSolicitacao s = fila.cadastrar("lerMensagens", "segundos=60", BatchExecutor.EXECUTOR6);
		fila.executar(s);
		// The request is read back to get the job execution id set by executar.
		Long execucao = BatchFilaTest.ler(s.getId()).getJobExecutionId();
		assertTrue(new PaginaJsf(TELA).html.contains("lerMensagens " + execucao + " (STARTED)"));

		PaginaJsf t = new PaginaJsf("/app/view/detalhesProcessoBatch.xhtml?id=" + execucao);
		assertTrue(t.html.contains("lerMensagens.ler: STARTED"));
		assertTrue(t.html.contains("<li>segundos=60</li>"));
		// "id" has no leading ":", so it is sent as is, carrying the execution id to stop.
		assertTrue(t.clicar("form:abas:1:parar", "@this", "id", "" + execucao).contains("O processo está parando"));
		// Stopping ends the execution as STOPPED rather than COMPLETED.
		assertEquals(BatchStatus.STOPPED, aguardarFim(execucao).getStatus());
		assertTrue(new PaginaJsf("/app/view/detalhesProcessoBatch.xhtml?id=" + execucao).html.contains("batch.qtdConsumidaSucesso="));
	}
}
