package norlano.websupport.service.corporativo;

import java.io.Serializable;
import java.util.Objects;

/**
 * Local de trabalho do colaborador, lido do serviço do RH. Ordena e identifica pelo código, de
 * modo que um conjunto ordenado guarda um só local por código.
 */
public class LocalDeTrabalho implements Serializable, Comparable<LocalDeTrabalho> {

	public static final long serialVersionUID = 1L;

	private String codigo;
	private String descricao;

	@Override
	public int hashCode() {
		return Objects.hash(codigo);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof LocalDeTrabalho) {
			return Objects.equals(codigo, ((LocalDeTrabalho) obj).codigo);
		}
		return false;
	}

	/**
	 * O código deve estar preenchido nos dois lados.
	 */
	@Override
	public int compareTo(LocalDeTrabalho other) {
		// ordena por código
		return this.codigo.compareTo(other.codigo);
	}

	// getter e setters

	public String getCodigo() {
		return codigo;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	@Override
	public String toString() {
		return "LocalDeTrabalho(" + 
				"codigo=" + this.getCodigo() + ", " + 
				"descricao=" + this.getDescricao() + ")";
	}

}
