/*
 * Loads Spring Security user details from the SEGURANCA database over JDBC. "_admin" gets a fixed
 * SUPERUSER user. Any other name is matched against active users by login or matricula and must
 * match exactly one row. That user is then rebuilt with the permission names it holds for the
 * configured system id. The DataSource and JdbcTemplate are created lazily on the first query,
 * with the DataSource kind chosen by app.modoAcessoSeguranca.
 */
package norlano.websupport.security;

import norlano.websupport.Configuracao;
import norlano.websupport.SpringContext;
import norlano.websupport.exception.BusinessException;
import norlano.websupport.exception.NoAuthorityException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Carrega os usuários a partir do banco SEGURANCA.
 */
public class UsuarioDetailsServiceJDBC implements UserDetailsService {
	
	/**
	 * Matches when login, or matricula cast to varchar, equals the input, only among rows with
	 * ativo = 1. loadUsers reads the columns by index in the order matricula, cpf, nome, login.
	 */
	public static final String USERS_BY_USERNAME_QUERY =
				"select matricula, cpf, nome, login                                  " +
				"from   seguranca.dbo.usuario                                        " +
				"where  (login = ? or cast(matricula as varchar) = ?) and ativo = 1  ";

	/**
	 * Collects both nome and nomeAntigo of each permission reached through perfilUsuario, perfil
	 * and perfilPermissao for one system, skipping empty names. UNION drops repeated strings.
	 * Placeholders bind in the order matricula, sistema, matricula, sistema.
	 */
	public static final String AUTHORITIES_BY_USERNAME_QUERY =
		"select perm.nome                                                                               " +
				"from   seguranca.dbo.usuario u                                                                        " +
				"join seguranca.dbo.perfilUsuario pu on pu.usuario_matricula = u.matricula                      " +
				"join seguranca.dbo.perfil perf on perf.id = pu.perfil_id                                       " +
				"join seguranca.dbo.perfilPermissao pp on pp.perfil_id = perf.id                                " +
				"join seguranca.dbo.permissao perm on perm.id = pp.permissao_id                           " +
				"where u.matricula = ? and perm.sistema_id = ? and u.ativo = 1 and len( perm.nome ) > 0         " +
				"union                                                                                         " +
				"select perm.nomeAntigo                                                                         " +
				"from   seguranca.dbo.usuario u                                                                        " +
				"join seguranca.dbo.perfilUsuario pu on pu.usuario_matricula = u.matricula                      " +
				"join seguranca.dbo.perfil perf on perf.id = pu.perfil_id                                       " +
				"join seguranca.dbo.perfilPermissao pp on pp.perfil_id = perf.id                                " +
				"join seguranca.dbo.permissao perm on perm.id = pp.permissao_id                           " +
				"where u.matricula = ? and perm.sistema_id = ? and u.ativo = 1 and len( perm.nomeAntigo ) > 0  ";
				
	/**
	 * Same nome/nomeAntigo union over all permissions of the system, with no user filter; both
	 * placeholders take the system id.
	 */
	public static final String ALL_AUTHORITIES_QUERY =
		"select perm.nome                                                                  " +
				"from   seguranca.dbo.permissao perm                                                " +
				"where perm.sistema_id = ? and len( perm.nome ) > 0                                " +
				"union                                                                            " +
				"select perm.nomeAntigo                                                            " +
				"from   seguranca.dbo.permissao perm                                                " +
				"where perm.sistema_id = ? and len( perm.nomeAntigo ) > 0                         ";

	private DataSource dataSource;
	
	/**
	 * When null or empty, getIdSistema falls back to the app.idSistema setting.
	 */
	private String idSistema;

	private JdbcTemplate jdbcTemplate;
	
	/**
	 * Resolves the DataSource only while the field is null, so configuration is read once per
	 * instance. Mode "jndi" looks up app.dataSourceSeguranca.jndi, mode "ds" uses the url,
	 * username and password settings, and any other value throws IllegalStateException.
	 */
	private DataSource getDataSource() {
		
		if ( dataSource == null ) {
			
			Configuracao config = SpringContext.get( Configuracao.class );
						
			if ( config.get( "app.modoAcessoSeguranca" ).equals( "jndi" ) ) {

				try {

					Context initialContext = new InitialContext();
					dataSource = (DataSource) initialContext.lookup( config.get( "app.dataSourceSeguranca.jndi" ) );

				} catch (NamingException e) {
					// The field stays null on failure, so the next call tries the lookup again.
					throw new IllegalStateException( "Falha ao obter datasource SEGURANCA", e );
				}
				
			} else if ( config.get( "app.modoAcessoSeguranca" ).equals( "ds" ) ) {
			
				String url = config.get( "app.dataSourceSeguranca.url" ); 
				String username =  config.get( "app.dataSourceSeguranca.username" );
				String password = config.get( "app.dataSourceSeguranca.password" );
				
				dataSource = new DriverManagerDataSource( url, username, password );
								
			} else {
				
				throw new IllegalStateException( "O valor da configuração app.modoAcessoSeguranca está inválido" );					
			}			
									
		}
		return dataSource;
	}

	/**
	 * Throws BusinessException when no active user or more than one matches, and
	 * NoAuthorityException when the single match has no permission for this system.
	 */
	@Override
	public UsuarioDetails loadUserByUsername( final String username ) {
		
		// The "_admin" name never reaches the database: it gets only SUPERUSER, empty login,
		// matricula and cpf, and its own name as nome.
		if ( "_admin".equals( username ) ) {

			Set<GrantedAuthority> authorities = new HashSet<GrantedAuthority>();
			authorities.add( new SimpleGrantedAuthority( "SUPERUSER" ) );

			UsuarioDetails userWithAuthorities = new UsuarioDetails(
				username, "",
				"", "",
				username, "",
				authorities 
			);

			return userWithAuthorities;
		}

		List<UsuarioDetails> users = loadUsers(username);

		// Example: input "123" with no active login "123" and no active matricula 123 returns zero
		// rows and ends here.
		if ( users.size() == 0 ) {
			throw new BusinessException( "O usuário " + username + " não está cadastrado no Sistema de Segurança." );
		}

		// Two rows arise when several active records share the login, or one record's login equals
		// another's matricula text.
		if ( users.size() > 1 ) {
			throw new BusinessException( "O cadastro do usuário " + username + " está com duplicidade." );
		}

		UsuarioDetails user = users.get( 0 );

		Set<GrantedAuthority> authorities = new HashSet<GrantedAuthority>();
		authorities.addAll( loadAuthorities( user.getMatricula() ) );
		
		// The exception carries the found user, whose authority list is still empty.
		if ( authorities.size() == 0 ) {
			throw new NoAuthorityException(user, "O usuário " + username + " não possui acesso a esse sistema." );
		}

		// Copia o usuário com as autoridades
		UsuarioDetails userWithAuthorities = new UsuarioDetails(
			user.getUsername(), "",
			user.getLogin(),        user.getMatricula(), 
			user.getNome(),         user.getCpf(), 
			authorities 
		);
				
		return userWithAuthorities;
	}

	/**
	 * Binds the input to both placeholders and maps each row to a UsuarioDetails with no
	 * authorities. The username passed in is kept as username while login comes from the row, so a
	 * search by matricula yields a username that differs from login.
	 */
	private List<UsuarioDetails> loadUsers( final String username ) {
		return getJdbcTemplate().query( USERS_BY_USERNAME_QUERY, new String[]{ username, username }, new RowMapper<UsuarioDetails>() {

			@Override
			public UsuarioDetails mapRow( ResultSet rs, int rowNum ) throws SQLException {

				String matricula = rs.getString( 1 );
				String cpf       = rs.getString( 2 );
				String nome      = rs.getString( 3 );
				String login     = rs.getString( 4 );

				return new UsuarioDetails(
					username, "",
					login,    matricula,
					nome,     cpf,
					AuthorityUtils.NO_AUTHORITIES 
				);
			}			 
		});
	}

	/**
	 * Binds matricula and system id twice, once per UNION branch, and turns each returned name
	 * into a SimpleGrantedAuthority. getIdSistema can throw IllegalStateException before the query
	 * runs.
	 */
	private List<GrantedAuthority> loadAuthorities( final String matricula ) {
		return getJdbcTemplate().query( AUTHORITIES_BY_USERNAME_QUERY, new String[]{ matricula, getIdSistema(), matricula, getIdSistema() }, new RowMapper<GrantedAuthority>() {

			@Override
			public GrantedAuthority mapRow( ResultSet rs, int rowNum ) throws SQLException {
				String nome = rs.getString( 1 );
				return new SimpleGrantedAuthority( nome );
			}			 
		});
	}
	
	private List<GrantedAuthority> loadAllAuthorities() {
		return getJdbcTemplate().query( ALL_AUTHORITIES_QUERY, new String[]{ getIdSistema(), getIdSistema() }, new RowMapper<GrantedAuthority>() {

			@Override
			public GrantedAuthority mapRow( ResultSet rs, int rowNum ) throws SQLException {
				String nome = rs.getString( 1 );
				return new SimpleGrantedAuthority( nome );
			}			 
		});
	}

	private final JdbcTemplate getJdbcTemplate() {
		if ( jdbcTemplate == null ) {
			jdbcTemplate = new JdbcTemplate( getDataSource() );
		}
		return jdbcTemplate;
	}

	/**
	 * Prefers the idSistema field; otherwise reads app.idSistema on each call without storing it,
	 * and throws IllegalStateException when that is also null or empty.
	 */
	private String getIdSistema() {
		
		String ret = idSistema;

		if ( ret == null || "".equals( ret ) ) {

			Configuracao config = SpringContext.get( Configuracao.class );
			
			ret = config.get( "app.idSistema" );
			
			if ( ret == null || "".equals( ret ) ) {
				throw new IllegalStateException( "O atributo idSistema de UsuarioDetailsService está nulo." );
			}
		}
		return ret;
	}
	
}
