/*
 * Situations a batch request can be in, each with a numeric id persisted in the database and a
 * description; valueOf(Integer) maps null to null and any unknown id to INVALIDO, and asList
 * returns every situation except INVALIDO.
 */
package norlano.websupport.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum BatchSituacaoSolicitacao {
	PENDENTE(0, "Pendente"),
	ATENDIDA(1, "Atendida"), 
	FALHA(2, "Falha"),
	EXPIRADA(3, "Expirada"),
	CANCELADO(4, "Cancelada"), 
	INVALIDO(-1, "Inválido");
	
	private Integer id;
	private String descricao;
	
	BatchSituacaoSolicitacao(Integer id, String descricao) {
		this.id = id;
		this.descricao = descricao;
	}

	public Integer getId() {
		return id;
	}

	public String getDescricao() {
		return descricao;
	}

	public static BatchSituacaoSolicitacao valueOf(Integer id) {
		if (id == null) {
			return null;
		}
		
		switch (id) {
		case 0:
			return PENDENTE;
		case 1:
			return ATENDIDA;
		case 2:
			return FALHA;
		case 3:
			return EXPIRADA;
		case 4:
			return CANCELADO;
		default:
			return INVALIDO;
		}
	}
	
	public static List<BatchSituacaoSolicitacao> asList() {
		// Wrapped in an ArrayList since the fixed-size Arrays.asList list does not support remove.
		List<BatchSituacaoSolicitacao> lista = new ArrayList<>(Arrays.asList(values()));
		lista.remove(INVALIDO);
		return lista;
	}
	
}
