/*
 * XStream maps each <orgao> element to this class; converterParaUOCorporativo turns the raw fields
 * into an UnidadeOrganizacional, mapping the text flag to a Boolean and trimming the description.
 */
package norlano.websupport.service.corporativo;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.Objects;

@XStreamAlias("orgao")
class UnidadeOrganizacionalDTO implements Serializable {
	
	private String codOrgao;
	private String descricao;
	private String indAtivo;
	private Integer matriculaResp;
	private String sigla;
	
	
	public String getSiglaDescricao() {
		if (sigla != null) {
			return sigla + " - " + descricao;
		}
		return "";
	}
	
	/**
	 * Equality and hash use only codOrgao and indAtivo, unlike UnidadeOrganizacional, which
	 * compares all five fields.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(codOrgao, indAtivo);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof UnidadeOrganizacionalDTO) {
			UnidadeOrganizacionalDTO other = (UnidadeOrganizacionalDTO) obj;
			return Objects.equals(codOrgao, other.codOrgao) && Objects.equals(indAtivo, other.indAtivo);
		}
		return false;
	}
	
	public UnidadeOrganizacional converterParaUOCorporativo(){
		UnidadeOrganizacional corporativo = new UnidadeOrganizacional();
		corporativo.setCodigo(codOrgao);
		// Only the exact text "S" means active; "s", any other text, or null becomes false.
		corporativo.setAtivo("S".equals(indAtivo) ? TRUE : FALSE);
		// A null descricao throws NullPointerException here, which surfaces as a failed load in
		// UnidadeOrganizacionalService.doCarregar.
		corporativo.setDescricao(descricao.trim());
		corporativo.setSigla(sigla);
		corporativo.setMatriculaResponsavel(matriculaResp);
		return corporativo;
	}
	
	// getters e setters

	public String getCodOrgao() {
		return codOrgao;
	}

	public String getDescricao() {
		return descricao;
	}

	public String getIndAtivo() {
		return indAtivo;
	}

	public Integer getMatriculaResp() {
		return matriculaResp;
	}

	public String getSigla() {
		return sigla;
	}

	public void setCodOrgao(String codOrgao) {
		this.codOrgao = codOrgao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public void setIndAtivo(String indAtivo) {
		this.indAtivo = indAtivo;
	}

	public void setMatriculaResp(Integer matriculaResp) {
		this.matriculaResp = matriculaResp;
	}

	public void setSigla(String sigla) {
		this.sigla = sigla;
	}

	
}
