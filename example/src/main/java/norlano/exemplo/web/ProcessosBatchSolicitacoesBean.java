package norlano.exemplo.web;

import norlano.websupport.web.bean.Bean;
import norlano.websupport.web.bean.administracao.processosBatch.BaseProcessosBatchSolicitacoesBean;

/**
 * Aba de solicitações da tela de processos batch.
 */
@SuppressWarnings("serial")
@Bean
public class ProcessosBatchSolicitacoesBean extends BaseProcessosBatchSolicitacoesBean {
}
