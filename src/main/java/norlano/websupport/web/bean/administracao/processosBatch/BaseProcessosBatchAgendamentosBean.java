/*
 * Backs a screen for managing batch job schedules (BatchAgendamento): it lists them by job name
 * and executor, edits one at a time, and turns schedule processing on or off. iniciar loads the
 * processing state, the sorted job names from the JobRegistry and the executors, then runs the
 * search and prepares a blank schedule. Editing runs in one of three modes: setAgendamento chooses
 * the mode from the schedule's data, and atualizarModo writes the chosen mode back into the
 * schedule before cadastrar or alterar save it. Every successful change calls
 * reiniciarProcessamento so that processing restarts after the change.
 */
package norlano.websupport.web.bean.administracao.processosBatch;

import norlano.websupport.entity.BatchAgendamento;
import norlano.websupport.entity.BatchExecutor;
import norlano.websupport.exception.BusinessException;
import norlano.websupport.service.BatchAgendamentoService;
import norlano.websupport.web.bean.BaseBean;

import com.google.common.base.Strings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.quartz.CronScheduleBuilder;
import org.quartz.Trigger;
import org.springframework.batch.core.configuration.JobRegistry;

public class BaseProcessosBatchAgendamentosBean extends BaseBean {

	/**
	 * SIMPLES builds the cron expression from CronSimples, AVANCADO keeps a hand-typed cron
	 * expression, and IMEDIATO clears the cron expression and sets the immediate-run flag.
	 */
	enum Modo {
		SIMPLES, AVANCADO, IMEDIATO
	};

	@Inject
	private JobRegistry jobRegistry;
	@Inject
	private BatchAgendamentoService agendamentoService;

	// Atributos de filtro
	private String filtroJobName = "Processo...";
	private BatchExecutor filtroExecutor;

	private List<String> processos;
	private List<BatchExecutor> executores;

	private List<BatchAgendamento> agendamentos;
	private BatchAgendamento agendamento;
	private boolean situacaoProcessamento;

	/**
	 * Caches each schedule's parameter list for the page; it is emptied by pesquisar and
	 * reconsultar. The HashMap relies on BatchAgendamento's equals and hashCode.
	 */
	private Map<BatchAgendamento, List<String>> cacheParams = new HashMap<BatchAgendamento, List<String>>();

	private Modo modo;
	private CronSimples cronSimples;

	@PostConstruct
	public void iniciar() {

		this.situacaoProcessamento = agendamentoService.isProcessamentoAtivo();

		this.processos = new ArrayList<String>(jobRegistry.getJobNames());
		Collections.sort(processos);

		this.executores = BatchExecutor.asList();

		// Searching before criar means the list is loaded and the edit form starts with a new,
		// empty schedule.
		pesquisar();
		criar();
	}

	public void definirSituacaoProcessamento() {
		if (situacaoProcessamento) {
			agendamentoService.iniciarProcessamento();
			addInfo("O processamento dos agendamentos foi ativado.");
		} else {
			agendamentoService.pararProcessamento();
			addInfo("O processamento dos agendamentos foi desativado.");
		}
	}

	// OPERACOES DE AGENDAMENTOS //////////////////////////////////////////////////////////
	public void pesquisar() {
		limparSessao();
		cacheParams.clear();
		// Sends null instead of the placeholder so that the service does not filter by job name.
		String filtroJobName2 = "Processo...".equals(filtroJobName) ? null : filtroJobName;
		this.agendamentos = agendamentoService.pesquisar(filtroJobName2, filtroExecutor, "");
		super.resetTable("abas:formAgendamentos2:tbl");
		update("abas:formAgendamentos2");
	}

	/**
	 * Replaces the given entry in place with a fresh copy from the service. ba must be in the
	 * list, because indexOf returns -1 otherwise and set then throws.
	 */
	public void reconsultar(BatchAgendamento ba) {
		limparSessao();
		cacheParams.clear();
		BatchAgendamento baNovo = agendamentoService.obterPorId(ba.getId());
		agendamentos.set(agendamentos.indexOf(ba), baNovo);
	}

	public void criar() {
		limparForm("formAgendamentoEdicao");
		this.setAgendamento(agendamentoService.criar());
	}

	/**
	 * On BusinessException the error is shown and the "fechar" callback is not sent, so the edit
	 * form is not told to close and nothing is added to the list.
	 */
	public void cadastrar() {
		try {
			atualizarModo();
			agendamentoService.cadastrar(agendamento);
			update("abas:formAgendamentos2");
			addCallbackParam("fechar", true);
			agendamentos.add(0, agendamento);
			agendamentoService.reiniciarProcessamento();
		} catch (BusinessException e) {
			addError(e.getMessage());
		}
	}

	public void alterar() {
		try {
			atualizarModo();
			agendamentoService.alterar(agendamento);
			addCallbackParam("fechar", true);
			update("abas:formAgendamentos2");
			agendamentoService.reiniciarProcessamento();
		} catch (BusinessException e) {
			addError(e.getMessage());
		}
		// Runs even after a failed save, so the list entry is reloaded from the stored state,
		// discarding unsaved edits.
		reconsultar(agendamento);
	}

	public void definirAtivo(BatchAgendamento ba, boolean valor) {
		try {
			// Changes the flag on the list's own instance; reconsultar then swaps in the stored
			// version, whether or not the save worked.
			ba.setAtivo(valor);
			agendamentoService.alterar(ba, false);
			agendamentoService.reiniciarProcessamento();
		} catch (BusinessException e) {
			addError(e.getMessage());
		}
		reconsultar(ba);
	}

	public void remover(BatchAgendamento ba) {
		try {
			agendamentoService.remover(ba);
			agendamentos.remove(ba);
			agendamentoService.reiniciarProcessamento();
		} catch (BusinessException e) {
			addError(e.getMessage());
		}
	}

	/**
	 * Picks the edit mode: the immediate-run flag gives IMEDIATO; otherwise a cron expression that
	 * CronSimples can parse gives SIMPLES, and one it cannot parse (null) gives AVANCADO.
	 */
	public void setAgendamento(BatchAgendamento agendamento) {
		limparForm("formAgendamentoEdicao");
		this.agendamento = agendamento;
		if (Boolean.TRUE.equals(agendamento.getExecucaoImediata())) {
			modo = Modo.IMEDIATO;
			cronSimples = CronSimples.parse("");
		} else {
			cronSimples = CronSimples.parse(agendamento.getExpressaoCron());
			if (cronSimples != null) {
				modo = Modo.SIMPLES;
			} else {
				modo = Modo.AVANCADO;
			}
		}
	}

	/**
	 * Reports the next run time through the "msg" callback parameter. An invalid cron expression
	 * makes Quartz throw, and its message is passed on in the catch below.
	 */
	public void calcularProximaExecucao(BatchAgendamento agendamento) {
		try {
			if (Boolean.TRUE.equals(agendamento.getExecucaoImediata())) {
				addCallbackParam("msg", "Quando esta aplicação iniciar ou o processamento de agendamentos for reiniciado");
				return;
			}
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			CronScheduleBuilder csb = CronScheduleBuilder.cronSchedule(agendamento.getExpressaoCron());
			Trigger tr = csb.build();
			Date nextFireAt = tr.getFireTimeAfter(new Date());
			// A null fire time means the expression never fires again.
			if ((nextFireAt == null) || (nextFireAt.before(new Date()))) {
				addCallbackParam("msg", "Não há próxima execução");
			} else if (agendamento.getAtivo()) {
				addCallbackParam("msg", "A próxima execução está prevista para " + sdf.format(nextFireAt));
			} else {
				addCallbackParam("msg", "Se o agendamento estivesse ativo, a próxima execução seria em " + sdf.format(nextFireAt));
			}
		} catch (Exception e) {
			addCallbackParam("msg", "Falha ao interpretar expressão. Descrição técnica: " + e.getMessage());
		}
	}

	/**
	 * Returns the column label: "IMEDIATO", an empty string when there is no cron expression,
	 * "AVANÇADO" when CronSimples cannot parse it, or the parsed repetition.
	 */
	public String getRepeticao(BatchAgendamento agendamento) {
		if (Boolean.TRUE.equals(agendamento.getExecucaoImediata())) {
			return "IMEDIATO";
		}
		if (Strings.isNullOrEmpty(agendamento.getExpressaoCron())) {
			return "";
		}
		CronSimples cs = CronSimples.parse(agendamento.getExpressaoCron());
		if (cs == null) {
			return "AVANÇADO";
		} else {
			return cs.getRepeticao().toString();
		}
	}

	/**
	 * Must run before saving, so that the cron expression and immediate flag agree with the chosen
	 * mode. AVANCADO leaves the typed expression as it is.
	 */
	private void atualizarModo() {
		if (modo.equals(Modo.SIMPLES)) {
			agendamento.setExpressaoCron(cronSimples.build());
			agendamento.setExecucaoImediata(false);
		} else if (modo.equals(Modo.AVANCADO)) {
			agendamento.setExecucaoImediata(false);
		} else if (modo.equals(Modo.IMEDIATO)) {
			agendamento.setExpressaoCron(null);
			agendamento.setExecucaoImediata(true);
		}
	}

	/**
	 * Adds the current filter value to the job list when the registry lacks it, so the chosen
	 * filter can still be shown.
	 */
	public List<String> getFiltroProcessos() {
		List<String> retorno = new ArrayList<>();
		retorno.addAll(this.processos);
		if (!Strings.isNullOrEmpty(filtroJobName) && !"Processo...".equals(filtroJobName) && !retorno.contains(filtroJobName)) {
			retorno.add(filtroJobName);
		}
		return retorno;
	}

	public List<String> getParamsAsList(BatchAgendamento s) {
		if (cacheParams.containsKey(s)) {
			return cacheParams.get(s);
		}
		cacheParams.put(s, s.getJobParamsAsList());
		return cacheParams.get(s);
	}

	// METODOS GET ///////////////////////////////////////////////////////////////////////////

	public JobRegistry getJobRegistry() {
		return jobRegistry;
	}

	public BatchAgendamentoService getAgendamentoService() {
		return agendamentoService;
	}

	public String getFiltroJobName() {
		return filtroJobName;
	}

	public BatchExecutor getFiltroExecutor() {
		return filtroExecutor;
	}

	public List<String> getProcessos() {
		return processos;
	}

	public List<BatchExecutor> getExecutores() {
		return executores;
	}

	public List<BatchAgendamento> getAgendamentos() {
		return agendamentos;
	}

	public BatchAgendamento getAgendamento() {
		return agendamento;
	}

	public boolean isSituacaoProcessamento() {
		return situacaoProcessamento;
	}

	public Map<BatchAgendamento, List<String>> getCacheParams() {
		return cacheParams;
	}

	public Modo getModo() {
		return modo;
	}

	public CronSimples getCronSimples() {
		return cronSimples;
	}

	// METODOS SET ///////////////////////////////////////////////////////////////////////////

	public void setJobRegistry(JobRegistry jobRegistry) {
		this.jobRegistry = jobRegistry;
	}

	public void setAgendamentoService(BatchAgendamentoService agendamentoService) {
		this.agendamentoService = agendamentoService;
	}

	public void setFiltroJobName(String filtroJobName) {
		this.filtroJobName = filtroJobName;
	}

	public void setFiltroExecutor(BatchExecutor filtroExecutor) {
		this.filtroExecutor = filtroExecutor;
	}

	public void setProcessos(List<String> processos) {
		this.processos = processos;
	}

	public void setExecutores(List<BatchExecutor> executores) {
		this.executores = executores;
	}

	public void setAgendamentos(List<BatchAgendamento> agendamentos) {
		this.agendamentos = agendamentos;
	}

	public void setSituacaoProcessamento(boolean situacaoProcessamento) {
		this.situacaoProcessamento = situacaoProcessamento;
	}

	public void setCacheParams(Map<BatchAgendamento, List<String>> cacheParams) {
		this.cacheParams = cacheParams;
	}

	public void setModo(Modo modo) {
		this.modo = modo;
	}

	public void setCronSimples(CronSimples cronSimples) {
		this.cronSimples = cronSimples;
	}

}
