package norlano.exemplo.admin;

import norlano.websupport.web.bean.Bean;
import norlano.websupport.web.bean.administracao.BaseServiceApiBean;

/**
 * Tela de API dos serviços (view/admin/servicos.xhtml).
 */
@SuppressWarnings("serial")
@Bean
public class ServiceApiBean extends BaseServiceApiBean {
}
