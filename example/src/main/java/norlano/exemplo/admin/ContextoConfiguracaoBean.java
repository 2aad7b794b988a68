package norlano.exemplo.admin;

import norlano.websupport.web.bean.Bean;
import norlano.websupport.web.bean.administracao.BaseContextoConfiguracaoBean;

/**
 * Tela de contexto e configuração (view/admin/contexto.xhtml).
 */
@SuppressWarnings("serial")
@Bean
public class ContextoConfiguracaoBean extends BaseContextoConfiguracaoBean {
}
