package norlano.exemplo;

import javax.inject.Named;

import norlano.websupport.security.SecurityContext;
import norlano.websupport.security.UsuarioDetails;

/**
 * O usuário autenticado e os seus acessos, para as páginas view/acesso.xhtml e home.
 */
@Named
public class AcessoBean {

	public UsuarioDetails getUsuario() {
		return SecurityContext.getUsuarioAutenticado();
	}

	/** Alguma permissão de relatório (EXEMPLO_RELATORIO_...). */
	public boolean isRelatorios() {
		return SecurityContext.hasAnyWithPrefix("EXEMPLO_RELATORIO_");
	}
}
