package norlano.exemplo.admin;

import norlano.websupport.web.bean.Bean;
import norlano.websupport.web.bean.administracao.BaseArquivosLogBean;

/**
 * Tela de arquivos de log (view/admin/logs.xhtml).
 */
@SuppressWarnings("serial")
@Bean
public class ArquivosLogBean extends BaseArquivosLogBean {
}
