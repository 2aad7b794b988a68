/*
 * Turns a list of objects into CSV bytes. The list overload splits the column definitions into
 * parallel arrays and gets row maps from MapUtil.toMapList. It then writes them through the Writer
 * overload into a StringWriter. That overload uses the semicolon-delimited EXCEL_NORTH_EUROPE
 * preference with every field quoted, and writes the header row before one row per map.
 */
package norlano.websupport.util.csv;

import norlano.websupport.util.MapUtil;

import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;
import org.supercsv.quote.AlwaysQuoteMode;

public class CsvUtil {
	
	/**
	 * cellProcessors, cabecalhos and atributos are read by index, so they must be the same length
	 * and in the same column order.
	 */
	public static void gerarCSV(
			Writer writer, CellProcessor[] cellProcessors, String[] cabecalhos,
			String[] atributos, List<Map<String, ? extends Object>> maps) {
		ICsvMapWriter csvMapWriter = null;
		try {
			// Escrita das linhas
			csvMapWriter = new CsvMapWriter(writer, new CsvPreference.Builder(
					CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE).useQuoteMode(
					new AlwaysQuoteMode()).build());

			// Geração dos cabeçalhos
			csvMapWriter.writeHeader(cabecalhos);

			for (Map<String,? extends Object> map: maps) {
				csvMapWriter.write(map, atributos, cellProcessors);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			try {
				// Closing the CSV writer also closes the Writer it wraps.
				if (csvMapWriter != null) {
					csvMapWriter.close();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static byte[] gerarCSV(List<ColunaCsv> colunas, List<? extends Object> objs) {
		try {
			String[] cabecalhos = ColunaCsv.getArrayCabecalhos(colunas);
			String[] atributos = ColunaCsv.getArrayAtributos(colunas);
			CellProcessor[] processadores = ColunaCsv.getArrayProcessadores(colunas);
			
			List<Map<String, ? extends Object>> maps = MapUtil.toMapList(objs, atributos);
			StringWriter writer = new StringWriter();
			// The CSV writer has already been closed here, so the StringWriter holds the complete
			// text before toString is read.
			gerarCSV(writer, processadores, cabecalhos, atributos, maps);
			
			return writer.toString().getBytes("ISO-8859-1");	
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
