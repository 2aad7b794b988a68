/*
 * Holds one organizational unit read from XML under the element name "orgao", and converts it into
 * a corporate UnidadeOrganizacional.
 */
package norlano.websupport.service.portal.ws;

import norlano.websupport.service.corporativo.UnidadeOrganizacional;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.Objects;

@XStreamAlias("orgao")
public class UnidadeOrganizacionalDTO implements Serializable
{
	private String codOrgao;
	private String descricao;
	private String indAtivo;
	private Integer matriculaResp;
	private String sigla;
	

	/**
	 * Returns "" when sigla is null. A null descricao still prints as "null" after the sigla, e.g.
	 * "TI - null".
	 */
	public String getSiglaDescricao() 
	{
		if(sigla != null) 
		{
			return sigla + " - " + this.descricao;
		}
		return "";
	}
	
	
	/**
	 * Hashes the same two fields that equals compares.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(codOrgao, indAtivo);
	}

	/**
	 * Two units are equal only when both code and active flag match, so the same code once active
	 * and once inactive counts as two distinct units.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj instanceof UnidadeOrganizacionalDTO)
		{
			UnidadeOrganizacionalDTO other = (UnidadeOrganizacionalDTO) obj;
			
			if(Objects.equals(codOrgao, other.codOrgao) && Objects.equals(indAtivo, other.indAtivo))
			{
				return true;
			}
			
			return false;
		}
		
		return false;
	}
	
	/**
	 * Copies code, description and sigla. ativo is true only for the exact value "S".
	 */
	public UnidadeOrganizacional converterParaUOCorporativo(){
		UnidadeOrganizacional corporativo = new UnidadeOrganizacional();
		
		corporativo.setCodigo(this.codOrgao);
		corporativo.setAtivo("S".equals(indAtivo) ? Boolean.TRUE : Boolean.FALSE);
		corporativo.setDescricao(descricao);
		corporativo.setSigla(sigla);
		return corporativo;
	}

	public String getCodOrgao()
	{
		return codOrgao;
	}

	public String getDescricao()
	{
		return descricao;
	}

	public String getIndAtivo()
	{
		return indAtivo;
	}

	public Integer getMatriculaResp()
	{
		return matriculaResp;
	}

	public void setCodOrgao(String codOrgao)
	{
		this.codOrgao = codOrgao;
	}

	public void setDescricao(String descricao)
	{
		this.descricao = descricao;
	}

	public void setIndAtivo(String indAtivo)
	{
		this.indAtivo = indAtivo;
	}

	public void setMatriculaResp(Integer matriculaResp)
	{
		this.matriculaResp = matriculaResp;
	}


	public String getSigla() {
		return sigla;
	}

	public void setSigla(String sigla) {
		this.sigla = sigla;
	}
}
