package norlano.exemplo.web;

import norlano.websupport.web.bean.Bean;
import norlano.websupport.web.bean.administracao.processosBatch.BaseProcessosBatchExecutoresBean;

/**
 * Aba de executores da tela de processos batch.
 */
@SuppressWarnings("serial")
@Bean
public class ProcessosBatchExecutoresBean extends BaseProcessosBatchExecutoresBean {
}
