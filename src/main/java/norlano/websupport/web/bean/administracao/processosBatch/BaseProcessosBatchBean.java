/*
 * Acts as the parent bean for the batch processing page, holding the server's host name and the
 * three tab beans for executors, schedules and requests. The tab beans are supplied through
 * setters. Switching to the executors tab calls that tab's iniciar again, so its data is reloaded
 * each time the tab is shown.
 */
package norlano.websupport.web.bean.administracao.processosBatch;

import norlano.websupport.web.bean.BaseBean;

import com.google.common.base.Strings;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.annotation.PostConstruct;

import org.primefaces.event.TabChangeEvent;

public class BaseProcessosBatchBean extends BaseBean {

	private String nomeServidor;
	private BaseProcessosBatchExecutoresBean executoresBean;
	private BaseProcessosBatchAgendamentosBean agendamentosBean;
	private BaseProcessosBatchSolicitacoesBean solicitacoesBean;

	@PostConstruct
	public void iniciar() {
		try {
			// Uses the local host name. If the lookup fails or gives an empty name, the
			// COMPUTERNAME environment variable is used, which is null where that variable is not
			// defined.
			nomeServidor = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// usa a variavel de ambiente abaixo
		}
		if (Strings.isNullOrEmpty(nomeServidor)) {
			nomeServidor = System.getenv("COMPUTERNAME");
		}
	}

	/**
	 * Only the tab whose id is "executores" is refreshed; other tab changes do nothing here.
	 */
	public void abaChange(TabChangeEvent event) {
		if ("executores".equals(event.getTab().getId())) {
			executoresBean.iniciar();
		}
	}

	// METODOS GET ///////////////////////////////////////////////////////////////////////////////

	public String getNomeServidor() {
		return nomeServidor;
	}

	public BaseProcessosBatchExecutoresBean getExecutoresBean() {
		return executoresBean;
	}

	public BaseProcessosBatchAgendamentosBean getAgendamentosBean() {
		return agendamentosBean;
	}

	public BaseProcessosBatchSolicitacoesBean getSolicitacoesBean() {
		return solicitacoesBean;
	}

	// METODOS SET ////////////////////////////////////////////////////////////////////////////

	public void setNomeServidor(String nomeServidor) {
		this.nomeServidor = nomeServidor;
	}

	public void setExecutoresBean(BaseProcessosBatchExecutoresBean executoresBean) {
		this.executoresBean = executoresBean;
	}

	public void setAgendamentosBean(BaseProcessosBatchAgendamentosBean agendamentosBean) {
		this.agendamentosBean = agendamentosBean;
	}

	public void setSolicitacoesBean(BaseProcessosBatchSolicitacoesBean solicitacoesBean) {
		this.solicitacoesBean = solicitacoesBean;
	}

}
