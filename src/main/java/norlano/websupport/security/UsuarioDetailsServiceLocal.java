/*
 * Loads users and their permissions from classpath XML files instead of a database. "_admin"
 * returns a fixed SUPERUSER user. Any other name is read from usuarios/<username>.xml, and its
 * nome, cpf, matricula and permissao entries become a UsuarioDetails that also uses the username
 * as login.
 */
package norlano.websupport.security;

import norlano.websupport.exception.BusinessException;
import norlano.websupport.util.XmlUtil;

import com.google.common.base.Strings;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.w3c.dom.NodeList;

/**
 * Carrega os usuários e suas permissões a partir de arquivos XML
 * locais (usuarios/&lt;username&gt;.xml no classpath).
 */
public class UsuarioDetailsServiceLocal implements UserDetailsService {
  
	/**
	 * Same "_admin" shortcut as the other services: no file is read for it.
	 */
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

		return loadUser(username);

	}

	private UsuarioDetails loadUser( final String username ) {
		
		if(Strings.isNullOrEmpty(username)) {
			throw new BusinessException("Informe o nome do arquivo de usuário.");
		}
		
		// Example: username "abc" resolves usuarios/abc.xml from the class loader root; a missing
		// file gives null and the BusinessException below.
		InputStream is = UsuarioDetailsServiceLocal.class.getClassLoader().getResourceAsStream("usuarios/" + username+".xml");
		
		if(is == null){
			throw new BusinessException("O usuário " + username + " não existe localmente.");
		}
		
        XmlUtil.LeitorXml leitorXml = XmlUtil.criar(is);
		
		String nome = leitorXml.getString("/usuario/nome");
        String cpf = leitorXml.getString("/usuario/cpf");
        String matricula = leitorXml.getString("/usuario/matricula");
        
        NodeList permissoes = leitorXml.getNodeList("/usuario/permissoes/permissao");
        
        // O nome de cada permissão é o texto do primeiro nó filho da tag <permissao>
		Collection<GrantedAuthority> authorities = new HashSet<GrantedAuthority>();
		for( int i = 0; i < permissoes.getLength(); i++ )
		{
			// An empty <permissao/> has no first child, and a first child that is an element has a
			// null node value; either aborts the whole load.
			if(permissoes.item(i).getFirstChild() == null || permissoes.item(i).getFirstChild().getNodeValue() == null) {
				throw new RuntimeException("Falta ao carregar usuário: as tags de permissão no XML estão inválidas.");
			}
			
			GrantedAuthority auth = new SimpleGrantedAuthority( permissoes.item(i).getFirstChild().getNodeValue() );
			
	
			authorities.add( auth );
			
		}
		
		// Zero permission tags still return a user, with an empty authority set; the HashSet has
		// already removed repeated names.
		return new UsuarioDetails( username, "", username, matricula,
				nome, cpf, authorities);
	}
}
