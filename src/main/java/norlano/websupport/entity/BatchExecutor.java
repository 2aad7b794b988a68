/*
 * Fixed set of executors a batch job can be assigned to, each with a numeric id persisted in the
 * database, a description and a pool size: the eight serial executors have pool size 1 and the two
 * parallel ones 10. valueOf(Integer) turns a stored id back into a constant, and asList offers
 * every constant except INVALIDO.
 */
package norlano.websupport.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum BatchExecutor {
	EXECUTOR1(1, "Serial 1", 1),
	EXECUTOR2(2, "Serial 2", 1),
	EXECUTOR3(3, "Serial 3", 1),
	EXECUTOR4(4, "Serial 4", 1),
	EXECUTOR5(5, "Serial 5", 1),
	EXECUTOR6(6, "Serial 6", 1),
	EXECUTOR7(7, "Serial 7", 1),
	EXECUTOR8(8, "Serial 8", 1),
	EXECUTOR101(101, "Paralelo 1", 10),
	EXECUTOR102(102, "Paralelo 2", 10),
	INVALIDO(-1, "Inválido", 0);
	
	private Integer id;
	private String descricao;
	private Integer poolSize;
	
	BatchExecutor(Integer id, String descricao, Integer poolSize) {
		this.id = id;
		this.descricao = descricao;
		this.poolSize = poolSize;
	}

	public Integer getId() {
		return id;
	}

	public String getDescricao() {
		return descricao;
	}

	@Deprecated
	public String getDescricaoCurta() {
		return descricao;
	}

	public Integer getPoolSize() {
		return poolSize;
	}
	
	/**
	 * Null stays null; any id not listed, such as 9 or 100, maps to INVALIDO rather than failing.
	 */
	public static BatchExecutor valueOf(Integer id) {
		if (id == null) {
			return null;
		}
		
		switch (id) {
		case 1:
			return EXECUTOR1;
		case 2:
			return EXECUTOR2;
		case 3:
			return EXECUTOR3;
		case 4:
			return EXECUTOR4;
		case 5:
			return EXECUTOR5;
		case 6:
			return EXECUTOR6;
		case 7:
			return EXECUTOR7;
		case 8:
			return EXECUTOR8;
		case 101:
			return EXECUTOR101;
		case 102:
			return EXECUTOR102;
		default:
			return INVALIDO;
		}
	}
	
	public static List<BatchExecutor> asList() {
		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and remove
		// would throw.
		List<BatchExecutor> lista = new ArrayList<>(Arrays.asList(values()));
		lista.remove(INVALIDO);
		return lista;
	}
}
