/*
 * Spring username/password token that also carries session and SSO data between authentication
 * steps. Its two flags both default to true. It keeps two rules: only the constructor that takes
 * authorities yields an authenticated token, and details must always be a UsuarioDetails, which
 * lets getDetails narrow its return type.
 */
package norlano.websupport.security;

import java.util.Collection;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * Credenciais de autenticação do usuário (<tt>username</tt> / <tt>password</tt>) com informações sobre a sessão criada
 * etc.
 *
 */
public class UsuarioAuthenticationToken extends UsernamePasswordAuthenticationToken {

    /** Valor a ser salvo na sessão */
    private String cv;

    /** ID do SessionObject no banco de dados */
    private Integer cs;

    /** Cooke do sso */
    private String cookieSSO;

    /** ID da sessão no SSO */
    private Integer sessaoSSO;

    /** Indica se a senha (no campo <tt>credentials</tt>) deve ser validada */
    private boolean validarSenha = true;

    /** Indica se deve criar SessionObject */
    private boolean criarSessao = true;

    /**
     * The parent constructor leaves this token unauthenticated, as for a request not yet checked
     * by a provider.
     */
    public UsuarioAuthenticationToken(Object principal, Object credentials) {
        super(principal, credentials);
    }

    /**
     * The parent constructor stores the authorities and marks this token authenticated.
     */
    public UsuarioAuthenticationToken(Object principal, Object credentials, Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }

    @Override
    public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
        // Only downgrading is allowed. Passing true raises IllegalArgumentException, so the
        // authorities constructor stays the only way to reach the authenticated state.
        if (isAuthenticated) {
            throw new IllegalArgumentException("Cannot set this token to trusted - use constructor which takes a GrantedAuthority list instead");
        }
        super.setAuthenticated(false);
    }

    @Override
    public UsuarioDetails getDetails() {
        return (UsuarioDetails) super.getDetails();
    }

    @Override
    public void setDetails(Object details) {
        // A null argument fails this check too, so details cannot be cleared through this method
        // once set.
        if (! (details instanceof UsuarioDetails)) {
            throw new IllegalStateException("UserDetails não suportado");
        }
        super.setDetails(details);
    }

    public String getCv() {
        return cv;
    }

    public void setCv(String cv) {
        this.cv = cv;
    }

    public Integer getCs() {
        return cs;
    }

    public void setCs(Integer cs) {
        this.cs = cs;
    }

    /**
     * SecurityContext sets this to false for its admin tokens, and SimpleAuthenticationProvider
     * carries it over to the token it returns.
     */
    public void setValidarSenha(boolean validarSenha) {
        this.validarSenha = validarSenha;
    }

    public boolean isValidarSenha() {
        return validarSenha;
    }

    public void setCriarSessao(boolean criarSessao) {
        this.criarSessao = criarSessao;
    }

    public boolean isCriarSessao() {
        return criarSessao;
    }

    public String getCookieSSO() {
        return cookieSSO;
    }

    public void setCookieSSO(String cookieSSO) {
        this.cookieSSO = cookieSSO;
    }

    public Integer getSessaoSSO() {
        return sessaoSSO;
    }

    public void setSessaoSSO(Integer sessaoSSO) {
        this.sessaoSSO = sessaoSSO;
    }

}
