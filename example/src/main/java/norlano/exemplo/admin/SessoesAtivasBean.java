package norlano.exemplo.admin;

import norlano.websupport.web.bean.Bean;
import norlano.websupport.web.bean.administracao.BaseSessoesAtivasBean;

/**
 * Tela de sessões ativas (view/admin/sessoes.xhtml).
 */
@SuppressWarnings("serial")
@Bean
public class SessoesAtivasBean extends BaseSessoesAtivasBean {
}
