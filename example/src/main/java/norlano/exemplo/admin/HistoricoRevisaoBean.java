package norlano.exemplo.admin;

import norlano.websupport.web.bean.Bean;
import norlano.websupport.web.bean.administracao.BaseHistoricoRevisaoBean;

/**
 * Tela de estatística de transações do histórico (view/admin/historico.xhtml).
 */
@SuppressWarnings("serial")
@Bean
public class HistoricoRevisaoBean extends BaseHistoricoRevisaoBean {
}
