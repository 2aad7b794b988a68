/*
 * Backs the batch request screen. On start it loads the filter choices (registered job names
 * sorted, request situations, executors and every BatchStatus), lists the 10 latest requests and
 * prepares a blank request for the edit form. pesquisar replaces the list using the filters.
 * cadastrar registers the form's request and puts it at the top. executar and cancelar act on one
 * row and then reload that row in place. solicitarNovamente copies a request into a new form.
 * cacheParams memoises each request's parameter list until the next search.
 */
package norlano.websupport.web.bean.administracao.processosBatch;

import norlano.websupport.entity.BatchExecutor;
import norlano.websupport.entity.BatchSituacaoSolicitacao;
import norlano.websupport.entity.BatchSolicitacao;
import norlano.websupport.exception.BusinessException;
import norlano.websupport.service.BatchSolicitacaoService;
import norlano.websupport.web.bean.BaseBean;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.springframework.batch.core.BatchStatus;
import org.springframework.batch.core.configuration.JobRegistry;

public class BaseProcessosBatchSolicitacoesBean extends BaseBean {

	@Inject
	private JobRegistry jobRegistry;

	@Inject
	private BatchSolicitacaoService solicitacaoService;

	private Date filtroData;

	/**
	 * "Processo..." is the placeholder meaning no job filter: pesquisar turns it into null and
	 * getFiltroProcessos leaves it out.
	 */
	private String filtroJobName = "Processo...";

	private String filtroJobParams;

	private BatchExecutor filtroExecutor;

	private BatchSituacaoSolicitacao filtroSituacao;

	private BatchStatus filtroStatus;

	private List<String> processos;

	private List<BatchSituacaoSolicitacao> situacoes;

	private List<BatchExecutor> executores;

	private List<BatchStatus> statuses;

	private List<BatchSolicitacao> solicitacoes;

	private BatchSolicitacao solicitacao;

	private boolean situacaoProcessamento;

	/**
	 * Stays false until the first pesquisar, which sets it to true.
	 */
	private boolean paginar = false;

	/**
	 * Maximum number of requests pesquisar asks the service for.
	 */
	private int quantidade = 1000;

	/**
	 * Set to the moment the bean is constructed.
	 */
	private Date dataMinima = new Date();

	/**
	 * Keyed by the request object, so lookups depend on BatchSolicitacao's equals and hashCode.
	 */
	private Map<BatchSolicitacao, List<String>> cacheParams = new HashMap<BatchSolicitacao, List<String>>();

	@PostConstruct
	public void iniciar() {
		situacaoProcessamento = solicitacaoService.isProcessamentoAtivo();

		// Copied into a list because Collections.sort needs a mutable list and getJobNames returns
		// a collection.
		processos = new ArrayList<String>(jobRegistry.getJobNames());
		Collections.sort(processos);

		situacoes = BatchSituacaoSolicitacao.asList();

		executores = BatchExecutor.asList();

		statuses = Arrays.asList(BatchStatus.values());

		solicitacoes = solicitacaoService.pesquisarUltimas(10, "");

		// Called last so the edit form starts with a fresh request from the service.
		criar();
	}

	/**
	 * Acts on the value already bound to situacaoProcessamento: true starts request processing and
	 * false stops it.
	 */
	public void definirSituacaoProcessamento() {
		if (situacaoProcessamento) {
			solicitacaoService.iniciarProcessamento();
			addInfo("O processamento das solicitações foi ativado.");
		} else {
			solicitacaoService.pararProcessamento();
			addInfo("O processamento das solicitações foi desativado.");
		}
	}

	public void pesquisar() {
		// The session and the parameter cache are cleared before the list is replaced, so cached
		// lists for the old results do not linger.
		limparSessao();
		cacheParams.clear();

		// A date before 1 January 1960 (the string is parsed month/day/year in local time) is
		// dropped, so the search runs with no date filter.
		if ((filtroData != null) && filtroData.before(new Date("01/01/1960"))) {
			filtroData = null;
		}

		String filtroJobName2 = "Processo...".equals(filtroJobName) ? null : filtroJobName;

		solicitacoes = solicitacaoService.pesquisarUltimas(filtroData, filtroJobName2, filtroJobParams, filtroExecutor,
				filtroSituacao, filtroStatus, quantidade, "");
		// The table is reset and both forms refreshed. paginar then flips to true.
		resetTable("abas:formSolicitacoes2:tbl");
		update("abas:formSolicitacoes1");
		update("abas:formSolicitacoes2");
		paginar = true;
	}

	public void criar() {
		limparForm("formSolicitacaoEdicao");
		setSolicitacao(solicitacaoService.criar());
	}

	/**
	 * On success the callback parameter "fechar" is set and the new request is put at index 0, so
	 * it shows first without querying again. On a BusinessException only the error is shown and
	 * the list is unchanged.
	 */
	public void cadastrar() {
		try {
			solicitacaoService.cadastrar(solicitacao);
			update("abas:formSolicitacoes2");
			addCallbackParam("fechar", true);
			solicitacoes.add(0, solicitacao);
		} catch (BusinessException e) {
			addError(e.getMessage());
		}
	}

	/**
	 * Returns a copy of the registered names. It appends the current filter name when that name is
	 * not registered, e.g. a filter "jobX" absent from the registry is added at the end.
	 */
	public List<String> getFiltroProcessos() {
		List<String> retorno = new ArrayList<String>();

		retorno.addAll(processos);

		if (!Strings.isNullOrEmpty(filtroJobName) && !"Processo...".equals(filtroJobName)
				&& !retorno.contains(filtroJobName)) {
			retorno.add(filtroJobName);
		}

		return retorno;
	}

	/**
	 * Manual execution is allowed only for PENDENTE requests, and only while automatic processing
	 * is off.
	 */
	public boolean podeExecutarManualmente(BatchSolicitacao s) {
		return s.getBatchSituacaoSolicitacao().equals(BatchSituacaoSolicitacao.PENDENTE) && !situacaoProcessamento;
	}

	public void executar(BatchSolicitacao s) {
		try {
			solicitacaoService.executar(s);
		} catch (BusinessException e) {
			addError(e.getMessage());
		}
		// The row is reloaded even when the service raised an error, so it shows the request's
		// stored state either way.
		pesquisarEntidade(s);
	}

	public void cancelar(BatchSolicitacao s) {
		try {
			solicitacaoService.cancelar(s);
		} catch (BusinessException e) {
			addError(e.getMessage());
		}
		pesquisarEntidade(s);
	}

	/**
	 * Only executor, job name, parameters and priority are copied; every other field keeps the
	 * value that criar gave the new request.
	 */
	public void solicitarNovamente(BatchSolicitacao s) {
		limparForm("formSolicitacaoEdicao");

		BatchSolicitacao nova = solicitacaoService.criar();

		nova.setBatchExecutor(s.getBatchExecutor());
		nova.setJobName(s.getJobName());
		nova.setJobParams(s.getJobParams());
		nova.setPrioridade(s.getPrioridade());

		setSolicitacao(nova);
	}

	/**
	 * Fetches the request again by id and swaps it in at the index found by indexOf, which uses
	 * equals. If no equal entry is in the list, indexOf gives -1 and set throws
	 * IndexOutOfBoundsException.
	 */
	private void pesquisarEntidade(BatchSolicitacao s) {
		limparSessao();
		s = solicitacaoService.obterPorId(s.getId(), null);
		solicitacoes.set(solicitacoes.indexOf(s), s);
	}

	/**
	 * Builds each request's list once and serves it from cacheParams until pesquisar clears the
	 * cache.
	 */
	public List<String> getParamsAsList(BatchSolicitacao s) {
		if (cacheParams.containsKey(s)) {
			return cacheParams.get(s);
		}

		cacheParams.put(s, s.getJobParamsAsList());

		return cacheParams.get(s);
	}

	public JobRegistry getJobRegistry() {
		return jobRegistry;
	}

	public BatchSolicitacaoService getSolicitacaoService() {
		return solicitacaoService;
	}

	public Date getFiltroData() {
		return filtroData;
	}

	public String getFiltroJobName() {
		return filtroJobName;
	}

	public String getFiltroJobParams() {
		return filtroJobParams;
	}

	public BatchExecutor getFiltroExecutor() {
		return filtroExecutor;
	}

	public BatchSituacaoSolicitacao getFiltroSituacao() {
		return filtroSituacao;
	}

	public BatchStatus getFiltroStatus() {
		return filtroStatus;
	}

	public List<String> getProcessos() {
		return processos;
	}

	public List<BatchSituacaoSolicitacao> getSituacoes() {
		return situacoes;
	}

	public List<BatchExecutor> getExecutores() {
		return executores;
	}

	public List<BatchStatus> getStatuses() {
		return statuses;
	}

	public List<BatchSolicitacao> getSolicitacoes() {
		return solicitacoes;
	}

	public BatchSolicitacao getSolicitacao() {
		return solicitacao;
	}

	public boolean isSituacaoProcessamento() {
		return situacaoProcessamento;
	}

	public boolean isPaginar() {
		return paginar;
	}

	public int getQuantidade() {
		return quantidade;
	}

	public Date getDataMinima() {
		return dataMinima;
	}

	public Map<BatchSolicitacao, List<String>> getCacheParams() {
		return cacheParams;
	}

	public void setJobRegistry(JobRegistry jobRegistry) {
		this.jobRegistry = jobRegistry;
	}

	public void setSolicitacaoService(BatchSolicitacaoService solicitacaoService) {
		this.solicitacaoService = solicitacaoService;
	}

	public void setFiltroData(Date filtroData) {
		this.filtroData = filtroData;
	}

	public void setFiltroJobName(String filtroJobName) {
		this.filtroJobName = filtroJobName;
	}

	public void setFiltroJobParams(String filtroJobParams) {
		this.filtroJobParams = filtroJobParams;
	}

	public void setFiltroExecutor(BatchExecutor filtroExecutor) {
		this.filtroExecutor = filtroExecutor;
	}

	public void setFiltroSituacao(BatchSituacaoSolicitacao filtroSituacao) {
		this.filtroSituacao = filtroSituacao;
	}

	public void setFiltroStatus(BatchStatus filtroStatus) {
		this.filtroStatus = filtroStatus;
	}

	public void setProcessos(List<String> processos) {
		this.processos = processos;
	}

	public void setSituacoes(List<BatchSituacaoSolicitacao> situacoes) {
		this.situacoes = situacoes;
	}

	public void setExecutores(List<BatchExecutor> executores) {
		this.executores = executores;
	}

	public void setStatuses(List<BatchStatus> statuses) {
		this.statuses = statuses;
	}

	public void setSolicitacoes(List<BatchSolicitacao> solicitacoes) {
		this.solicitacoes = solicitacoes;
	}

	public void setSolicitacao(BatchSolicitacao solicitacao) {
		this.solicitacao = solicitacao;
	}

	public void setSituacaoProcessamento(boolean situacaoProcessamento) {
		this.situacaoProcessamento = situacaoProcessamento;
	}

	public void setPaginar(boolean paginar) {
		this.paginar = paginar;
	}

	public void setQuantidade(int quantidade) {
		this.quantidade = quantidade;
	}

	public void setDataMinima(Date dataMinima) {
		this.dataMinima = dataMinima;
	}

	public void setCacheParams(Map<BatchSolicitacao, List<String>> cacheParams) {
		this.cacheParams = cacheParams;
	}

}
