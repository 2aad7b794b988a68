/*
 * Describes one CSV column as a header text, the attribute key whose value fills that column in
 * each row, and the Super CSV processor applied to that value. The static helpers split a list of
 * columns into parallel lists or arrays that keep the input order. Because of this, index i of the
 * headers, attributes and processors always refers to the same column, which the writer depends
 * on.
 */
package norlano.websupport.util.csv;

import java.util.ArrayList;
import java.util.List;

import org.supercsv.cellprocessor.ift.CellProcessor;

public class ColunaCsv {

	private String cabecalho;
	private String atributo;
	private CellProcessor processador;
	
	public ColunaCsv(String cabecalho, String atributo, CellProcessor processador) {
		this.cabecalho = cabecalho;
		this.atributo = atributo;
		this.processador = processador;
	}
	
	/**
	 * Gives one entry per column in list order, so an empty list gives an empty result and
	 * duplicates are kept.
	 */
	public static List<String> getListaCabecalhos(List<ColunaCsv> colunas) {
		List<String> cabecalhos = new ArrayList<String>();
		for (ColunaCsv col : colunas) {
			cabecalhos.add(col.getCabecalho());
		}
		
		return cabecalhos;
	}
	
	public static List<String> getListaAtributos(List<ColunaCsv> colunas) {
		List<String> atributos = new ArrayList<String>();
		for (ColunaCsv col : colunas) {
			atributos.add(col.getAtributo());
		}
		
		return atributos;
	}
	
	/**
	 * A column without a processor contributes a null entry at its position.
	 */
	public static List<CellProcessor> getListaProcessadores(List<ColunaCsv> colunas) {
		List<CellProcessor> processadores = new ArrayList<CellProcessor>();
		for (ColunaCsv col : colunas) {
			processadores.add(col.getProcessador());
		}
		
		return processadores;
	}
	
	public static String[] getArrayCabecalhos(List<ColunaCsv> colunas) {
		List<String> cabecalhos = getListaCabecalhos(colunas);
		// Because the array is presized to the list size, toArray fills this array and returns it
		// rather than allocating another.
		String[] array = new String[cabecalhos.size()];
		array = cabecalhos.toArray(array);
		
		return array;
	}
	
	public static String[] getArrayAtributos(List<ColunaCsv> colunas) {
		List<String> atributos = getListaAtributos(colunas);
		String[] array = new String[atributos.size()];
		array = atributos.toArray(array);
		
		return array;
	}
	
	public static CellProcessor[] getArrayProcessadores(List<ColunaCsv> colunas) {
		List<CellProcessor> processadores = getListaProcessadores(colunas);
		CellProcessor[] array = new CellProcessor[processadores.size()];
		array = processadores.toArray(array);
		
		return array;
	}
		
	public String getCabecalho() {
		return cabecalho;
	}
	
	public String getAtributo() {
		return atributo;
	}
	
	public CellProcessor getProcessador() {
		return processador;
	}
	
	public void setCabecalho(String cabecalho) {
		this.cabecalho = cabecalho;
	}
	
	public void setAtributo(String atributo) {
		this.atributo = atributo;
	}
	
	public void setProcessador(CellProcessor processador) {
		this.processador = processador;
	}
}
