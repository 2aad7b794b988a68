/*
 * Batch process screen that overrides the three tab-bean setters of the base class only to add
 * @Inject. The container then supplies the executores, agendamentos and solicitações beans. All
 * screen behaviour stays in BaseProcessosBatchBean.
 */
package norlano.exemplo.web;

import javax.inject.Inject;

import norlano.websupport.web.bean.Bean;
import norlano.websupport.web.bean.administracao.processosBatch.BaseProcessosBatchAgendamentosBean;
import norlano.websupport.web.bean.administracao.processosBatch.BaseProcessosBatchBean;
import norlano.websupport.web.bean.administracao.processosBatch.BaseProcessosBatchExecutoresBean;
import norlano.websupport.web.bean.administracao.processosBatch.BaseProcessosBatchSolicitacoesBean;

/**
 * Tela de processos batch (view/processosBatch.xhtml), com as abas de executores, agendamentos e
 * solicitações.
 */
@SuppressWarnings("serial")
@Bean
public class ProcessosBatchBean extends BaseProcessosBatchBean {

	@Override
	@Inject
	public void setExecutoresBean(BaseProcessosBatchExecutoresBean executoresBean) {
		// Delegating to super keeps the base class as the holder of each tab bean.
		super.setExecutoresBean(executoresBean);
	}

	@Override
	@Inject
	public void setAgendamentosBean(BaseProcessosBatchAgendamentosBean agendamentosBean) {
		super.setAgendamentosBean(agendamentosBean);
	}

	@Override
	@Inject
	public void setSolicitacoesBean(BaseProcessosBatchSolicitacoesBean solicitacoesBean) {
		super.setSolicitacoesBean(solicitacoesBean);
	}
}
