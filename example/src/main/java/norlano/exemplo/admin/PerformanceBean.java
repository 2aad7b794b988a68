package norlano.exemplo.admin;

import norlano.websupport.web.bean.Bean;
import norlano.websupport.web.bean.administracao.BasePerformanceBean;

/**
 * Tela de performance (view/admin/performance.xhtml).
 */
@SuppressWarnings("serial")
@Bean
public class PerformanceBean extends BasePerformanceBean {
}
