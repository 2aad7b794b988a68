/*
 * Holds one user record read from XML under the element name "usuario" and converts it into a
 * corporate Colaborador. Several values are derived on read: the name is re-decoded, the login is
 * taken from the email, and the cargo comes from DepartamentoUtil using the nested orgao code or,
 * when that is absent, codOrgao. Equality and hashing depend on matricula alone, so two records
 * with the same matricula collapse in sets and maps.
 */
package norlano.websupport.service.portal.ws;

import norlano.websupport.exception.BusinessException;
import norlano.websupport.service.corporativo.Colaborador;
import norlano.websupport.service.corporativo.LocalDeTrabalho;
import norlano.websupport.service.corporativo.UnidadeOrganizacional;
import norlano.websupport.service.portal.DepartamentoUtil;

import com.google.common.base.Strings;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

@XStreamAlias("usuario")
public class ColaboradorDTO implements Serializable
{
	private String codOrgao;
	private String cpf;
	private String dataCadastro;
	private String email;
	private String indAtivo;
	private Integer localTrabalho;
	private Integer matricula;
	private String nome;
	private Integer telefone;
	private Integer tipoUsuario;
	private UnidadeOrganizacionalDTO orgao;
	private String cnpj;

	/**
	 * A null matricula is rendered as "null" by string concatenation.
	 */
	public String getLabel()
	{
		return matricula + " - " + getNome();
	}

	public String getNome()
	{
		return converterString(nome);
	}

	public String getLogin()
	{
		return StringUtils.isNotEmpty(email) && email.contains("@empresa.example")
				? email.split("@")[0]
				: "";
	}

	/**
	 * The nested orgao's code takes precedence over the flat codOrgao. If orgao and codOrgao are
	 * both null, codOrgao.toString() throws NullPointerException.
	 */
	public String getCargo()
	{
		if(orgao != null)
		{
			return DepartamentoUtil.retornarCargo(orgao.getCodOrgao());
		}
		
		return DepartamentoUtil.retornarCargo(codOrgao.toString());
	}

	/**
	 * Converte o texto usando a tabela UTF-8
	 */
	private String converterString(String converte)
	{
		// Null and empty input are returned unchanged.
		if(Strings.isNullOrEmpty(converte))
		{
			return converte;
		}

		try
		{
			// Re-encodes the text to ISO-8859-1 bytes and decodes those bytes as UTF-8. This
			// repairs text whose UTF-8 bytes were read as Latin-1, e.g. "aÃ§Ã£o" becomes "ação".
			return new String(converte.getBytes("ISO-8859-1"), "UTF-8");

		}
		catch(UnsupportedEncodingException e)
		{
			// Both charsets are guaranteed by the JVM, so in practice this wrap into
			// BusinessException is not reached.
			throw new BusinessException(e.toString());
		}

	}
	
	@Override
	public int hashCode()
	{
		// Matches equals: both use only matricula.
		return Objects.hash(matricula);
	}
	
	/**
	 * Returns true for a ColaboradorDTO with the same matricula, the one field hashCode uses.
	 */
	@Override
	public boolean equals(Object colab)
	{
		if(colab instanceof ColaboradorDTO && Objects.equals(matricula, ((ColaboradorDTO) colab).matricula))
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Copies the fields into a new Colaborador. ativo is true only for the exact value "S", and
	 * gestor only when tipoUsuario equals 1. Because getCargo is called, this can throw under the
	 * conditions described for that method.
	 */
	public Colaborador converterParaColaboradorCorporativo()
	{
		Colaborador corporativo = new Colaborador();
		
		corporativo.setMatricula(matricula);
		corporativo.setAtivo("S".equals(indAtivo) ? Boolean.TRUE : Boolean.FALSE);
		corporativo.setCnpj(cnpj);
		corporativo.setCpf(cpf);
		corporativo.setDataCadastro(dataCadastro);
		corporativo.setEmail(email);
		corporativo.setNome(getNome());
		corporativo.setCargo(getCargo());
		corporativo.setTelefone(telefone);
		corporativo.setLogin(getLogin());
		corporativo.setGestor(Integer.valueOf(1).equals(tipoUsuario));
		corporativo.setCodigoUnidadeOrganizacional(codOrgao);
		
		return corporativo;
	}

	/**
	 * Same conversion, additionally linking the given unit.
	 */
	public Colaborador converterParaColaboradorCorporativo(UnidadeOrganizacional uo)
	{
		Colaborador corporativo = converterParaColaboradorCorporativo();
		corporativo.setUnidadeOrganizacional(uo);
		return corporativo;
	}
	
	/**
	 * Same conversion, additionally linking the given unit and work location.
	 */
	public Colaborador converterParaColaboradorCorporativo(UnidadeOrganizacional uo, LocalDeTrabalho localDeTrabalho)
	{
		Colaborador corporativo = converterParaColaboradorCorporativo();
		corporativo.setUnidadeOrganizacional(uo);
		corporativo.setLocalDeTrabalho(localDeTrabalho);
		return corporativo;
	}

	public String getCodOrgao()
	{
		return codOrgao;
	}

	public String getCpf()
	{
		return cpf;
	}

	public String getDataCadastro()
	{
		return dataCadastro;
	}

	public String getEmail()
	{
		return email;
	}

	public String getIndAtivo()
	{
		return indAtivo;
	}

	public Integer getLocalTrabalho()
	{
		return localTrabalho;
	}

	public Integer getMatricula()
	{
		return matricula;
	}

	public Integer getTelefone()
	{
		return telefone;
	}

	public Integer getTipoUsuario()
	{
		return tipoUsuario;
	}

	public UnidadeOrganizacionalDTO getOrgao()
	{
		return orgao;
	}

	public String getCnpj()
	{
		return cnpj;
	}

	public void setCodOrgao(String codOrgao)
	{
		this.codOrgao = codOrgao;
	}

	public void setCpf(String cpf)
	{
		this.cpf = cpf;
	}

	public void setDataCadastro(String dataCadastro)
	{
		this.dataCadastro = dataCadastro;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public void setIndAtivo(String indAtivo)
	{
		this.indAtivo = indAtivo;
	}

	public void setLocalTrabalho(Integer localTrabalho)
	{
		this.localTrabalho = localTrabalho;
	}

	public void setMatricula(Integer matricula)
	{
		this.matricula = matricula;
	}

	public void setNome(String nome)
	{
		this.nome = nome;
	}

	public void setTelefone(Integer telefone)
	{
		this.telefone = telefone;
	}

	public void setTipoUsuario(Integer tipoUsuario)
	{
		this.tipoUsuario = tipoUsuario;
	}

	public void setOrgao(UnidadeOrganizacionalDTO orgao)
	{
		this.orgao = orgao;
	}

	public void setCnpj(String cnpj)
	{
		this.cnpj = cnpj;
	}
}
