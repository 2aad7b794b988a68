package norlano.exemplo.web;

import norlano.websupport.web.bean.Bean;
import norlano.websupport.web.bean.administracao.processosBatch.BaseProcessosBatchAgendamentosBean;

/**
 * Aba de agendamentos da tela de processos batch.
 */
@SuppressWarnings("serial")
@Bean
public class ProcessosBatchAgendamentosBean extends BaseProcessosBatchAgendamentosBean {
}
