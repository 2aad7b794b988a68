/*
 * Spring Security principal that carries the user's login, matrícula, nome and CPF alongside the
 * username, password and authorities kept by User; the four extra values are set once in the
 * constructor and only read afterwards.
 */
package norlano.websupport.security;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * Dados do usuário autenticado (login, matrícula, nome e CPF) com as suas permissões.
 *
 */
@SuppressWarnings("serial")
public class UsuarioDetails extends User {

    private String login;

    private String matricula;

    private String nome;

    private String cpf;

    public UsuarioDetails(String username, String password, String login, String matricula, String nome, String cpf,
            Collection<? extends GrantedAuthority> authorities) {
        // User rejects a null username, password or authorities with IllegalArgumentException, so
        // the extra fields are assigned only after that check passes.
        super(username, password, authorities);
        this.login = login;
        this.matricula = matricula;
        this.nome = nome;
        this.cpf = cpf;
    }

    public String getLogin() {
        return login;
    }

    public String getMatricula() {
        return matricula;
    }

    public String getNome() {
        return nome;
    }

    public String getCpf() {
        return cpf;
    }
}
