package norlano.exemplo.admin;

import norlano.websupport.web.bean.Bean;
import norlano.websupport.web.bean.administracao.BaseRecursosServidorBean;

/**
 * Tela de recursos do servidor (view/admin/recursos.xhtml).
 */
@SuppressWarnings("serial")
@Bean
public class RecursosServidorBean extends BaseRecursosServidorBean {
}
