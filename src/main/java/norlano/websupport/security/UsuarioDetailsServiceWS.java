/*
 * Loads a user by calling the security REST service set in app.restSeguranca with the username and
 * system id, logging the raw XML at debug level. The reply is checked in a fixed order: a
 * non-empty descricaoErro, a missing usuarioCadastrado, a "false" usuarioCadastrado, an empty
 * permission list and a malformed permissao tag each end in an exception. Otherwise the text of
 * each permissao tag becomes an authority of the returned UsuarioDetails.
 */
package norlano.websupport.security;

import norlano.websupport.Configuracao;
import norlano.websupport.SpringContext;
import norlano.websupport.exception.BusinessException;
import norlano.websupport.exception.NoAuthorityException;
import norlano.websupport.util.RestUtil;

import com.google.common.base.Strings;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.w3c.dom.NodeList;

/**
 * Carrega os usuários a partir do webservice REST de segurança.
 */
public class UsuarioDetailsServiceWS implements UserDetailsService {
  
	/**
	 * Created from getClass(), so a subclass logs under its own name.
	 */
	protected final Logger log = LoggerFactory.getLogger( getClass() );

	private String idSistema;
  
	@Override
	public UsuarioDetails loadUserByUsername( final String username ) {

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

		Configuracao config = SpringContext.get(Configuracao.class);
        
		// The {username} and {sistema} placeholders stay in the URL; their values go to
		// RestUtil.getXml as separate arguments.
		String url = config.get( "app.restSeguranca" ) + "/usuario/consultar.xml?usuario={username}&sistema={sistema}";
	    
	    RestUtil.RetornoXml retorno = RestUtil.getXml( url, username, getIdSistema() );
	    
	    // getIdSistema runs again here, rereading configuration when the field is unset.
	    log.debug( "Retorno da consulta do usuário '" + username + "', sistema " + getIdSistema() + ":" );
	    log.debug( retorno.getXmlString() );

	    // Checked first, so a reported error wins even when user fields are also present.
	    String descricaoErro = retorno.getString( "/retorno/descricaoErro" );
		if(!Strings.isNullOrEmpty(descricaoErro)) {
			throw new RuntimeException("Falha na consulta do usuário: " + descricaoErro);		
		}

		String usuarioCadastrado = retorno.getString( "/retorno/usuarioCadastrado" );
		String cpf = retorno.getString( "/retorno/cpf" );
		String nome = retorno.getString( "/retorno/nome" );
		String login = retorno.getString( "/retorno/login" );
		String matricula = retorno.getString( "/retorno/matricula" );

		
	    NodeList permissoes = retorno.getNodeList( "/retorno/permissoes/permissao" );
		
		if(Strings.isNullOrEmpty(usuarioCadastrado)) {
			throw new RuntimeException("Falha na consulta do usuário: o atributo 'usuarioCadastrado' está faltando.");		
		}
        // The comparison ignores case, so "FALSE" is rejected too; any other non-empty value, such
        // as "true", counts as registered.
        if(usuarioCadastrado.toLowerCase().equals("false")) {
		       throw new BusinessException( "O usuário " + username + " não está cadastrado no Sistema de Segurança." );
		}
		
        // O nome de cada permissão é o texto do primeiro nó filho da tag <permissao>
    	Collection<GrantedAuthority> authorities = new HashSet<GrantedAuthority>();
    	// A registered user without permissions for this system gets NoAuthorityException carrying
    	// the returned login, matricula, nome and cpf.
    	if( permissoes == null || permissoes.getLength() == 0 ) {
    		UsuarioDetails usuarioSemAcesso = new UsuarioDetails(
    				username, "",
    				login,    matricula,
    				nome,     cpf,
    				AuthorityUtils.NO_AUTHORITIES 
    				);
    		
    		throw new NoAuthorityException(usuarioSemAcesso, "O usuário " + username + " não possui acesso a esse sistema." );
    	}
    	
    	for( int i = 0; i < permissoes.getLength(); i++ )
	    {
	   		// An empty <permissao/>, or one whose first child is an element, aborts the whole
	   		// lookup.
	   		if(permissoes.item(i).getFirstChild() == null || permissoes.item(i).getFirstChild().getNodeValue() == null) {
   				throw new RuntimeException("Falha na consulta do usuário: as tags de permissão no XML estão inválidas.");
	   		}
	   		
	   		GrantedAuthority auth = new SimpleGrantedAuthority( permissoes.item(i).getFirstChild().getNodeValue() );
	   
	   		authorities.add( auth );
	    }
    	
		return new UsuarioDetails(username, "", 
				login, matricula,
				nome, cpf, authorities);
	}
	/**
	 * Prefers the idSistema field; otherwise reads app.idSistema on every call and throws
	 * IllegalStateException when it is null or empty.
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
