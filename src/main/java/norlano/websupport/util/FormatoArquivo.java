package norlano.websupport.util;

/**
 * Formatos de arquivo de saída dos relatórios.
 */
public enum FormatoArquivo {
	PDF, XLS, XLSX, CSV, HTML, RTF
}
