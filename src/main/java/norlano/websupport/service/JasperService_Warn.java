package norlano.websupport.service;

import norlano.websupport.exception.BusinessException;
import norlano.websupport.util.FormatoArquivo;
import norlano.websupport.util.StringUtil;

import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.sql.DataSource;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JROrigin;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.export.FileHtmlResourceHandler;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JROriginExporterFilter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.type.BandTypeEnum;
import net.sf.jasperreports.engine.util.LocalJasperReportsContext;
import net.sf.jasperreports.engine.util.SimpleFileResolver;
import net.sf.jasperreports.export.SimpleCsvExporterConfiguration;
import net.sf.jasperreports.export.SimpleCsvReportConfiguration;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterConfiguration;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleHtmlReportConfiguration;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;
import net.sf.jasperreports.export.SimpleXlsReportConfiguration;
import net.sf.jasperreports.export.SimpleXlsxReportConfiguration;
import net.sf.jasperreports.export.type.HtmlSizeUnitEnum;

import org.springframework.stereotype.Service;

/**
 * Servico para gerar relatórios
 */
@Service
public class JasperService_Warn extends BaseService  {
	
	@Inject
	private transient DataSource dataSourceLeitura;

	/**
	 * Gera relatorios com as mais diversas opcoes de saida (PDF, CSV, HTML...) usando o  
	 * o jasper filexporters
	 * 
	 */
	@SuppressWarnings("deprecation")
	public void gerarRelatorio(String arquivoJasper, FormatoArquivo formato, Map<String, Object> params, OutputStream outputStream, String htmlImagesDir, String htmlImagesURI, Collection<?> beanCollection, DataSource ds) throws Exception {
		// These checks run before any file or database access.
		if(Strings.isNullOrEmpty(arquivoJasper))
			throw new IllegalStateException("Informe o arquivo .jasper do relatório");
		
		if(formato == null)
			throw new IllegalStateException("Informe o formato do relatório");
		
		if(outputStream == null)
			throw new IllegalStateException("Informe o stream de saída do relatório");
		
		JasperPrint jp = null;
		Connection conexao = null;
		File jasperFile;
		int pos;
		// Jasper aceita subdiretórios no arquivo passado
		// ex: gerarRelatorio("vendas/plano.jasper",...
		// Preparando o nome do diretório do relatório
		String baseDir       = StringUtil.addSlash(configuracao.get("app.diretorioJasper"));
		
		// All "/" separators are consumed before any "\\", so with "a\\b/c.jasper" the text "a\\b"
		// becomes one directory segment. With "vendas/plano.jasper", "vendas" moves into baseDir
		// and arquivoJasper is left as "plano.jasper".
		while(arquivoJasper.contains("/")) {
			pos          = arquivoJasper.indexOf("/");
			baseDir      = baseDir + arquivoJasper.substring(0, pos);
			baseDir      = StringUtil.addSlash(baseDir);
			arquivoJasper= arquivoJasper.substring(pos+1, arquivoJasper.length());
		}
		while(arquivoJasper.contains("\\")) {
			pos          = arquivoJasper.indexOf("\\");
			baseDir      = baseDir + arquivoJasper.substring(0, pos);
			baseDir      = StringUtil.addSlash(baseDir);
			arquivoJasper= arquivoJasper.substring(pos+1, arquivoJasper.length());
		}
		// Se não tiver inicializado gera um HashMap
		if(params == null)
			params  = new HashMap<String, Object>();
		// Preparando o contexto do relatório
        LocalJasperReportsContext context = new LocalJasperReportsContext(DefaultJasperReportsContext.getInstance());
        //
        // Classloader da aplicação
        //
        context.setClassLoader(this.getClass().getClassLoader());
        //
        // Ignora fontes ausentes no ambiente
        //
        context.setProperty("net.sf.jasperreports.awt.ignore.missing.font", "true");
        //
        // Fonte padrão dos relatórios
        //
        context.setProperty("net.sf.jasperreports.default.font.name", "SansSerif");
        //
        // Configurando o gerenciador de arquivos através do diretório dos relatórios para padronizar 
        // a localizacao dos arquivos
        //
		SimpleFileResolver sfr = new SimpleFileResolver(new File(baseDir));
		// With this flag an absolute path in a report resource is used as given instead of being
		// resolved under baseDir.
		sfr.setResolveAbsolutePath(true);
		context.setFileResolver(sfr);
		//
		// Preparar o diretório da aplicação para encontrar os relatórios
		//
		params.put("REPORT_FILE_RESOLVER", sfr);
		//
		// Alguns relatórios precisam desta informação para encontrar seus subrelatórios
		//
		params.put("SUBREPORT_DIR", baseDir);
	    //
	    // Localidade do relatório
	    //
	    params.put(net.sf.jasperreports.engine.JRParameter.REPORT_LOCALE, new Locale("pt", "BR"));		
		
		try {
			//
			// Alguns relatórios não usam conexão ou DataCollection
			//
			if(!params.containsKey("REPORT_CONNECTION") && beanCollection == null) {
				if(ds == null) {
					// The report needs either a connection or a bean collection. Without a
					// DataSource there is nothing to fill from.
					throw new IllegalStateException("Informe o DataSource para executar o rel\u00e1rio");
				}
				
				conexao =  ds.getConnection();
				params.put("REPORT_CONNECTION", conexao);
			}
			
			if(formato == FormatoArquivo.XLS || formato == FormatoArquivo.HTML || formato == FormatoArquivo.CSV) {
				// A value the caller already put under IS_IGNORE_PAGINATION wins, even
				// Boolean.FALSE. PDF and RTF keep the report's own paging.
				if(!params.containsKey("IS_IGNORE_PAGINATION")) // Sem paginação para XLS, HTML e CSV, salvo se informado
					params.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
			}
			
			// The file is looked up only after the subdirectories have moved into baseDir, so
			// arquivoJasper holds just the file name at this point.
			jasperFile = new File(baseDir + arquivoJasper);
			
			// The .jasper stream is closed as soon as filling ends. Export works only from the
			// filled JasperPrint.
			try (FileInputStream jasperStream = new FileInputStream(jasperFile)) {
				if(beanCollection == null)
					jp         = JasperFillManager.fillReport(jasperStream, params);
				else
				    jp         = JasperFillManager.fillReport(jasperStream, params, new JRBeanCollectionDataSource(beanCollection));
			}
			
			// Gerando para PDF
			if(formato == FormatoArquivo.PDF) {
				JasperExportManager.exportReportToPdfStream(jp, outputStream);
			// Gerando para XLS
			} else if(formato == FormatoArquivo.XLS) {
				
				SimpleXlsReportConfiguration exportConfig = new SimpleXlsReportConfiguration();
				exportConfig.setWhitePageBackground(Boolean.FALSE);
				exportConfig.setFontSizeFixEnabled(Boolean.FALSE);
				exportConfig.setRemoveEmptySpaceBetweenRows(Boolean.TRUE);
				exportConfig.setRemoveEmptySpaceBetweenColumns(Boolean.TRUE);
				exportConfig.setIgnorePageMargins(Boolean.TRUE);
				// Lines, images and other graphics are left out, so only text cells are written to
				// the sheet.
				exportConfig.setIgnoreGraphics(Boolean.TRUE);
				exportConfig.setIgnoreCellBorder(Boolean.FALSE);
				// Typed cells let numbers and dates stay numeric in the spreadsheet instead of
				// becoming text. All pages go to the single sheet named "RELATORIO".
				exportConfig.setDetectCellType(Boolean.TRUE);
				String[] sheetNames = {"RELATORIO"};
				exportConfig.setSheetNames(sheetNames);
				
				JRXlsExporter exporterXLS = new JRXlsExporter();
				exporterXLS.setConfiguration(exportConfig);
				exporterXLS.setExporterInput(new SimpleExporterInput(jp));
				exporterXLS.setExporterOutput(new SimpleOutputStreamExporterOutput(outputStream));
				
				exporterXLS.exportReport();
			} else if(formato == FormatoArquivo.XLSX) {
				
				SimpleXlsxReportConfiguration exportConfig = new SimpleXlsxReportConfiguration();
				exportConfig.setWhitePageBackground(Boolean.FALSE);
				exportConfig.setFontSizeFixEnabled(Boolean.FALSE);
				exportConfig.setRemoveEmptySpaceBetweenRows(Boolean.TRUE);
				exportConfig.setRemoveEmptySpaceBetweenColumns(Boolean.TRUE);
				exportConfig.setIgnorePageMargins(Boolean.TRUE);
				exportConfig.setIgnoreGraphics(Boolean.TRUE);
				exportConfig.setIgnoreCellBorder(Boolean.FALSE);
				exportConfig.setDetectCellType(Boolean.TRUE);
				
				String[] sheetNames = {"RELATORIO"};
				exportConfig.setSheetNames(sheetNames);
				
				JRXlsxExporter exporterXLS = new JRXlsxExporter();
				exporterXLS.setConfiguration(exportConfig);
				exporterXLS.setExporterInput(new SimpleExporterInput(jp));
				exporterXLS.setExporterOutput(new SimpleOutputStreamExporterOutput(outputStream));
				
				exporterXLS.exportReport();
							
			// Gerando para CSV
			} else if(formato == FormatoArquivo.CSV) {
	            // Elements from these bands are dropped from the CSV output. Only title, column
	            // header, detail and no-data bands reach the file, so each record carries data
	            // rather than page or group decoration.
	            JROriginExporterFilter filter = new JROriginExporterFilter();
	            filter.addOrigin(new JROrigin(BandTypeEnum.BACKGROUND));
	            filter.addOrigin(new JROrigin(BandTypeEnum.COLUMN_FOOTER));
	            filter.addOrigin(new JROrigin(BandTypeEnum.GROUP_FOOTER));
	            filter.addOrigin(new JROrigin(BandTypeEnum.GROUP_HEADER));
	            filter.addOrigin(new JROrigin(BandTypeEnum.LAST_PAGE_FOOTER));
	            filter.addOrigin(new JROrigin(BandTypeEnum.PAGE_FOOTER));
	            filter.addOrigin(new JROrigin(BandTypeEnum.PAGE_HEADER));
	            filter.addOrigin(new JROrigin(BandTypeEnum.SUMMARY));
	            filter.addOrigin(new JROrigin(BandTypeEnum.UNKNOWN));
	            
				SimpleCsvReportConfiguration reportConfig = new SimpleCsvReportConfiguration();
				reportConfig.setExporterFilter(filter);
				
				SimpleCsvExporterConfiguration exportConfig = new SimpleCsvExporterConfiguration();
				// Fields are separated by ";" and records end with CRLF.
				exportConfig.setFieldDelimiter(";");
				exportConfig.setRecordDelimiter("\r\n");
				
				JRCsvExporter exporterCSV = new JRCsvExporter();
				exporterCSV.setConfiguration(exportConfig);
				// This overload sets the report configuration that carries the band filter, and
				// the call above sets the exporter configuration. Both are needed for the filter
				// and the delimiters to take effect.
				exporterCSV.setConfiguration(reportConfig);
			    exporterCSV.setExporterInput(new SimpleExporterInput(jp));
			    // The text is encoded with the JVM default charset, so the same report can produce
			    // different bytes on servers with different default encodings.
			    exporterCSV.setExporterOutput(new SimpleWriterExporterOutput(outputStream, Charset.defaultCharset().name()));
			    exporterCSV.exportReport();
				
			// Gerando para HTML
			} else if(formato == FormatoArquivo.HTML) {
				SimpleHtmlExporterOutput exporterOutput = new SimpleHtmlExporterOutput(outputStream, Charset.defaultCharset().name());
				if(htmlImagesDir != null)
					exporterOutput.setImageHandler(new FileHtmlResourceHandler(new File(htmlImagesDir)));
				
				SimpleHtmlReportConfiguration reportConfig = new SimpleHtmlReportConfiguration();
				reportConfig.setIgnorePageMargins(Boolean.TRUE);
				reportConfig.setSizeUnit(HtmlSizeUnitEnum.POINT);

				String header = "<html>                                                        \n"+
						"<head>                                                                \n"+
						"  <title>Relat\u00f3rio</title>                                            \n"+
						"  <meta http-equiv='Content-Type' content='text/html; charset="+Charset.defaultCharset().name()+"'/>\n"+
						"  <style type='text/css'>                                             \n"+	
						"    a {text-decoration: none}                                         \n"+
						"    html, table {font-size: 38%}                                      \n"+
						"  </style>                                                            \n"+
						"</head>                                                               \n"+	
						"<body text='#000000' link='#000000' alink='#000000' vlink='#000000'>  \n";
				
				SimpleHtmlExporterConfiguration exportConfig = new SimpleHtmlExporterConfiguration();
				exportConfig.setHtmlHeader(header);
				
				// Only the HTML exporter gets the local context. Its class loader, font properties
				// and file resolver apply to this export, while the other exporters use the
				// defaults.
				HtmlExporter exporter = new HtmlExporter(context);
				exporter.setExporterInput(new SimpleExporterInput(jp));			
				exporter.setConfiguration(reportConfig);
				exporter.setConfiguration(exportConfig);
				exporter.setExporterOutput(exporterOutput);
				exporter.exportReport();
				
			// Gerando para RTF
			} else if(formato == FormatoArquivo.RTF) {
	            JRRtfExporter exporter = new JRRtfExporter();
	            exporter.setExporterInput(new SimpleExporterInput(jp));
	            exporter.setExporterOutput(new SimpleWriterExporterOutput(outputStream, Charset.defaultCharset().name()));
				exporter.exportReport();			
			} else
				throw new BusinessException("O formato do relat\u00f3rio n\u00e3o \u00e9 suportado");
		} finally {
			if(conexao != null) 
				conexao.close();
		}
			
	}

	/**
	 * Gera relatorios com as mais diversas opcoes de saida (PDF, CSV, HTML...) usando o filexporters
	 */
	public void gerarRelatorio(String arquivoJasper, FormatoArquivo formato, Map<String, Object> params, 
			                 OutputStream outputStream, String htmlImagesDir, String htmlImagesURI,  Collection<?> beanCollection) throws Exception {
		// The default DataSource here is the injected dataSourceLeitura.
		gerarRelatorio(arquivoJasper, formato, params, outputStream, htmlImagesDir, htmlImagesURI, beanCollection, dataSourceLeitura);
	}		
	
	/**
	 * Gera relatorios com as mais diversas opcoes de saida (PDF, CSV, HTML...) usando o filexporters
	 */
	public void gerarRelatorio(String arquivoJasper, FormatoArquivo formato, Map<String, Object> params, OutputStream outputStream) throws Exception {
		gerarRelatorio(arquivoJasper, formato, params, outputStream, null, null, null);
	}

	/**
	 * Gera relatorios com as mais diversas opcoes de saida (PDF, CSV, HTML...) usando o filexporters
	 */
	public void gerarRelatorio(String arquivoJasper, FormatoArquivo formato, Map<String, Object> params, OutputStream outputStream, DataSource ds) throws Exception {
		gerarRelatorio(arquivoJasper, formato, params, outputStream, null, null, null, ds);
	}
	
	/**
	 * Método para gerar relatórios SEM parâmetros
	 */
	public void gerarRelatorio(String arquivoJasper, FormatoArquivo formato, OutputStream outputStream) throws Exception {
		gerarRelatorio(arquivoJasper, formato, null, outputStream, null, null, null);
	}

	/**
	 * Método para gerar relatórios SEM parâmetros, usando o DataSource informado
	 */
	public void gerarRelatorio(String arquivoJasper, FormatoArquivo formato, OutputStream outputStream, DataSource ds) throws Exception {
		gerarRelatorio(arquivoJasper, formato, null, outputStream, null, null, null, ds);
	}	
	
	/**
	 * Gera relatorios com as mais diversas opcoes de saida (PDF, CSV, HTML...) usando o filexporters
	 * (a saída, neste caso, será vinculada em um Array de bytes que poderá ser usado como conteúdo para 
	 * download binário no sistema Web)
	 */
	public byte[] gerarRelatorio(String arquivoJasper, FormatoArquivo formato, Map<String, Object> params, String htmlImagesDir,   String htmlImagesURI,  Collection<?> beanCollection) throws Exception {
		// The whole report is held in memory before the bytes are returned, so a large report
		// needs a matching amount of heap.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		gerarRelatorio(arquivoJasper, formato, params, baos, htmlImagesDir, htmlImagesURI,beanCollection);
		
		return baos.toByteArray();
	}	

	/**
	 * Gera relatorios com as mais diversas opcoes de saida (PDF, CSV, HTML...) usando o filexporters
	 * (a saída, neste caso, será vinculada em um Array de bytes que poderá ser usado como conteúdo para 
	 * download binário no sistema Web)
	 */
	public byte[] gerarRelatorio(String arquivoJasper, FormatoArquivo formato, Map<String, Object> params, String htmlImagesDir,   String htmlImagesURI,  Collection<?> beanCollection, DataSource ds) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		gerarRelatorio(arquivoJasper, formato, params, baos, htmlImagesDir, htmlImagesURI,beanCollection, ds);
		
		return baos.toByteArray();
	}
	
	/**
	 * Gera relatorios com as mais diversas opcoes de saida (PDF, CSV, HTML...) usando o filexporters
	 * (a saída, neste caso, será vinculada em um Array de bytes que poderá ser usado como conteúdo para 
	 * download binário no sistema Web)
	 */
	public byte[] gerarRelatorio(String arquivoJasper, FormatoArquivo formato, Map<String, Object> params) throws Exception {
		// Passing null for params gives an empty map later, so only the entries added by the main
		// overload reach the report.
		return gerarRelatorio(arquivoJasper, formato, params, null, null, null);
	}

	/**
	 * Gera relatorios com diversas opcoes de parâmetros
	 * @return Array de bytes que poderá ser usado como conteúdo para download binário no sistema Web
	 */
	public byte[] gerarRelatorio(String arquivoJasper, FormatoArquivo formato, Map<String, Object> params, DataSource ds) throws Exception {
		return gerarRelatorio(arquivoJasper, formato, params, null, null, null, ds);
	}
	
	/**
	 * Método para gerar relatórios SEM parâmetros
	 * @return Array de bytes que poderá ser usado como conteúdo para download binário no sistema Web
	 */
	public byte[] gerarRelatorio(String arquivoJasper, FormatoArquivo formato) throws Exception {
		return gerarRelatorio(arquivoJasper, formato, null, null, null, null);
	}
	
	/**
	 * Método para gerar relatórios SEM parâmetros, usando o DataSource informado
	 * @return Array de bytes que poderá ser usado como conteúdo para download binário no sistema Web
	 */
	public byte[] gerarRelatorio(String arquivoJasper, FormatoArquivo formato, DataSource ds) throws Exception {
		return gerarRelatorio(arquivoJasper, formato, null, null, null, null, ds);
	}	
		
	/**
	 * Loader personalizado para que o diretório dos relatórios 
	 * não tenha que estar dentro do classpath
	 */
	public static class JasperClassLoader extends ClassLoader {
		
		String resourceDir = null;
		
		public JasperClassLoader(String resourceDir) {
			this.resourceDir = resourceDir;
		}
		
		@Override
		protected URL findResource(String name) {
			URL url = null;
			try {
				// resourceDir is joined directly to the name with no separator in between, so it
				// must end with one. A URL is returned whether or not the file exists.
				File f = new File(resourceDir + name);
				url = f.toURI().toURL();
			} catch (MalformedURLException e) {
				// Returning null reports that the resource was not found.
				return null;
			}
			return url;
		}

	}

}
