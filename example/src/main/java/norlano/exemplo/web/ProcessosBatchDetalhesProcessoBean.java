package norlano.exemplo.web;

import norlano.websupport.web.bean.Bean;
import norlano.websupport.web.bean.administracao.processosBatch.BaseProcessosBatchDetalhesProcessoBean;

/**
 * Detalhes de uma execução de job (view/detalhesProcessoBatch.xhtml).
 */
@SuppressWarnings("serial")
@Bean
public class ProcessosBatchDetalhesProcessoBean extends BaseProcessosBatchDetalhesProcessoBean {
}
