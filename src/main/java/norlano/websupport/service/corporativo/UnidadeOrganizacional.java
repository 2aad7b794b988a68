/*
 * Serializable value object for an organizational unit, filled by UnidadeOrganizacionalDTO, with
 * equality and hashing over all five fields and an ordering by sigla then ativo.
 */
package norlano.websupport.service.corporativo;

import java.io.Serializable;
import java.util.Objects;

public class UnidadeOrganizacional implements Serializable, Comparable<UnidadeOrganizacional> {

	public static final long serialVersionUID = 1L;

	private String codigo;
	private String descricao;
	private Boolean ativo;
	private Integer matriculaResponsavel;
	private String sigla;
	

	/**
	 * Gives e.g. "ABC - Descrição" when sigla is set; without a sigla it returns an empty string
	 * even if descricao is present.
	 */
	public String getSiglaDescricao() {
		if (sigla != null) {
			return sigla + " - " + descricao;
		}
		return "";
	}

	@Override
	public int hashCode() {
		return Objects.hash(codigo, matriculaResponsavel, sigla, ativo, descricao);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof UnidadeOrganizacional) {
			UnidadeOrganizacional other = (UnidadeOrganizacional) obj;
			return Objects.equals(codigo, other.codigo)
					&& Objects.equals(matriculaResponsavel, other.matriculaResponsavel) && Objects.equals(sigla, other.sigla)
					&& Objects.equals(ativo, other.ativo) && Objects.equals(descricao, other.descricao);
		}
		return false;
	}

	/**
	 * Units with the same sigla and ativo compare as 0 even when codigo or descricao differ, so a
	 * sorted set keeps only one of them; a null sigla or ativo throws NullPointerException.
	 */
	@Override
	public int compareTo(UnidadeOrganizacional other) {
		// ordena por sigla, depois por ativo
		int i = this.sigla.compareTo(other.sigla);
		if (i != 0) {
			return i;
		}
		// Boolean ordering puts false before true, so for the same sigla the inactive unit sorts
		// first.
		i = this.ativo.compareTo(other.ativo);
		if (i != 0) {
			return i;
		}
		return 0;
	}

	// getter e setters
	
	public String getCodigo() {
		return codigo;
	}

	public String getDescricao() {
		return descricao;
	}

	public Boolean getAtivo() {
		return ativo;
	}
	
	public Integer getMatriculaResponsavel() {
		return matriculaResponsavel;
	}

	public String getSigla() {
		return sigla;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public void setAtivo(Boolean ativo) {
		this.ativo = ativo;
	}

	public void setMatriculaResponsavel(Integer matriculaResponsavel) {
		this.matriculaResponsavel = matriculaResponsavel;
	}

	public void setSigla(String sigla) {
		this.sigla = sigla;
	}

	@Override
	public String toString() {
		return "UnidadeOrganizacional(" + 
				"codigo=" + this.getCodigo() + ", " + 
				"descricao=" + this.getDescricao() + ", " + 
				"ativo=" + this.getAtivo() + ", " + 
				"matriculaResponsavel=" + this.getMatriculaResponsavel() + ", " + 
				"sigla=" + this.getSigla() + ")";
	}
	
}
