package norlano.websupport.security;

import norlano.websupport.SpringContext;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDecisionManager;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Classe de utilidades de acesso ao contexto de segurança. Pode ser utilizada em beans que não sejam componentes do Spring.
 */
public class SecurityContext {

    protected static final Logger log = LoggerFactory.getLogger(SecurityContext.class);

    /** Nome do usuário administrador */
    public static final String ADMIN_USER = "_admin";

    private static AccessDecisionManager decisionManager;
    private static AuthenticationManager authenticationManager;

    /**
     * Recupera o objeto de autenticação
     *
     * @return O objeto de autenticação, ou <code>null</code> se não houver nenhuma autenticação
     */
    public static Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /**
     * Verifica se existe uma autenticação ativa
     *
     * @return <code>true</code> se existir uma autenticação ativa
     */
    public static boolean isAuthenticated() {
        return isAuthenticated(getAuthentication());
    }

    public static boolean isAuthenticated(Authentication au) {
        if (au == null) {
            return false;
        }
        if (au instanceof AnonymousAuthenticationToken) {
            return false;
        }
        if (!(au.getDetails() instanceof UsuarioDetails)) {
            return false;
        }
        return au.isAuthenticated();
    }

    /**
     * Recupera o código do usuário autenticado (CPF ou outro identificador único informado no momento da autenticação).
     *
     * @return O nome do usuário, ou uma string vazia se não houver nenhuma autenticação. Se o usuário for anônimo, o nome será <code>"anônimo"</code>.
     */
    public static String getUsername(Authentication auth) {
        if (auth == null) {
            return "";
        }
        if (auth.getPrincipal() instanceof String) {
            return (String) auth.getPrincipal();
        }
        if (auth.getPrincipal() instanceof UserDetails) {
            return ((UserDetails) auth.getPrincipal()).getUsername();
        }
        return auth.getPrincipal().toString();
    }

    public static String getUsername() {
        return getUsername(getAuthentication());
    }

    /**
     * Recupera o objeto com os dados do usuário autenticado.
     *
     * @return Os dados do usuário autenticado, ou <code>null</code> se não houver nenhuma autenticação.
     */
    public static UsuarioDetails getUsuarioAutenticado() {
        if (!isAuthenticated()) {
            return null;
        }
        return (UsuarioDetails) getAuthentication().getDetails();
    }

    /**
     * Recupera a matrícula do usuário autenticado. Se não houver usuário autenticado, ou se não existir matrícula, retorna <code>null</code>.
     *
     * @return a matricula do usuário autenticado, ou null se não houver autenticação ou se o usuário autenticado não possuir matrícula.
     */
    public static String getMatricula() {
        UsuarioDetails ud = getUsuarioAutenticado();
        if (ud == null) {
            return null;
        }
        String m = ud.getMatricula();
        if (Strings.isNullOrEmpty(m)) {
            return null;
        }
        return m;
    }

    /**
     * Verifica se o usuário autenticado possui o acesso definido.
     *
     * @param access o código do acesso
     * @return <code>true</code> se o usuário possui o acesso, <code>false</code> se não.
     */
    public static boolean hasAccess(String access) {
        try {
            assertAccess(access);
            return true;
        } catch (AccessDeniedException e) {
            return false;
        }
    }

    /**
     * Verifica o acesso a um recurso (funcionalidade ou operação). Esse método é um simples delegate para o <code>AccessDecisionManager</code> do Spring Security Acess.
     *
     * @param access o código do acesso
     * @throws AccessDeniedException se o acesso for negado.
     */
    public static void assertAccess(String access) {
        List<ConfigAttribute> configAttributes = SecurityConfig.createListFromCommaDelimitedString(access);
        getDecisionManager().decide(SecurityContext.getAuthentication(), null, configAttributes);
    }

    public static AccessDecisionManager getDecisionManager() {
        if (decisionManager == null) {
            decisionManager = SpringContext.get(AccessDecisionManager.class);
        }
        return decisionManager;
    }

    /**
     * Verifica se o usuário possui acessos (direitos) / roles com o prefixo definido.
     * Verifica antes se o usuário possui esses <b>acessos</b> / <b>direitos</b> / <b>roles</b> com o prefixo definido.
     * Se não possuir nenhum desses <b>acesso</b>, verifica se o usuário possui o acesso com a chave idêntica ao valor de <code>rolePrefix</code>
     *
     * @param rolePrefix o prefixo da role
     * @return <code>true</code> se o usuário possui acessos com o prefixo definido.
     */
    public static boolean hasAnyWithPrefix(String rolePrefix) {
        String[] grants = getAllWithPrefix(rolePrefix);
        return grants.length > 0 || hasAccess(rolePrefix);
    }

    /**
     * Recupera todos os direitos / roles do usuário com o prefixo definido.
     * @param rolePrefix o prefixo do acesso.
     * @return um vetor com os códigos dos acessos do usuário que possuem o prefixo definido. Pode ser vazio, mas nunca <code>null</code>.
     */
    public static String[] getAllWithPrefix(String rolePrefix) {
        Authentication auth = getAuthentication();
        if (auth == null || auth.getAuthorities() == null) {
            return new String[0];
        }
        ArrayList<String> array = new ArrayList<>();
        for (GrantedAuthority ga : auth.getAuthorities()) {
            if (ga.getAuthority() == null) {
                continue;
            }
            if (ga.getAuthority().startsWith(rolePrefix)) {
                array.add(ga.getAuthority());
            }
        }
        return array.toArray(new String[0]);
    }

    /**
     * Autentica a thread atual como administrador, sem usuário. opcionalmente define um nome de usuário.
     *
     * @param username o nome do usuário.
     */
    public static void autenticarComoAdmin(String username) {
        if (isAuthenticated()) {
            throw new IllegalStateException("A thread já está autenticada como " + getUsername());
        }
        if (Strings.isNullOrEmpty(username)) {
            username = ADMIN_USER;
        } else {
            username = "_" + username;
        }
        if (username.equals(ADMIN_USER)) {
            log.debug("Autenticando thread como '" + ADMIN_USER + "'.");
        } else {
            log.debug("Autenticando thread como '" + ADMIN_USER + "', mascarado para username '" + username + "'.");
        }
        UsuarioAuthenticationToken token = new UsuarioAuthenticationToken(ADMIN_USER, "");
        token.setValidarSenha(false);
        Authentication adminAuthentication = getAuthenticationManager().authenticate(token);
        UsuarioAuthenticationToken usuarioToken = new UsuarioAuthenticationToken(username, "", adminAuthentication.getAuthorities());
        usuarioToken.setDetails(adminAuthentication.getDetails());
        usuarioToken.setValidarSenha(false);

        SecurityContextHolder.clearContext();
        SecurityContextHolder.getContext().setAuthentication(usuarioToken);
    }

    /**
     * Limpa o contexto de autenticação
     */
    public static void limparAutenticacao() {
        SecurityContextHolder.clearContext();
    }

    public static AuthenticationManager getAuthenticationManager() {
        if (authenticationManager == null) {
            authenticationManager = SpringContext.get(AuthenticationManager.class);
        }
        return authenticationManager;
    }
}
