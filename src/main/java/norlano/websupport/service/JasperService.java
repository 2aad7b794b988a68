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
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JROrigin;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRCsvExporterParameter;
import net.sf.jasperreports.engine.export.JROriginExporterFilter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.type.BandTypeEnum;
import net.sf.jasperreports.engine.util.SimpleFileResolver;

import org.springframework.stereotype.Service;

/**
 * Fills compiled .jasper files and exports them to the requested format. All overloads end in the
 * eight-argument gerarRelatorio.
 */
@Service
@SuppressWarnings("unchecked")
public class JasperService extends BaseService {

    /**
     * This is the default source for overloads that take no DataSource.
     */
    @Inject
    private transient DataSource dataSourceLeitura;

    /**
     * Gera um relatório baseado nos parâmetros passados
     *
     * @param arquivoJasper
     *            Nome do arquivo .jasper, relativo ao diretório configurado em app.diretorioJasper
     * @param formato
     *            Formato de saída do relatório
     * @param params
     *            Parâmetros necessários pro relatório
     * @param outputStream
     *            Stream de saída
     * @param htmlImagesDir
     *            Não utilizado
     * @param htmlImagesURI
     *            Não utilizado
     * @param beanCollection
     *            Colection de Beans com os itens do relatório, caso não tenha será usada a conexão SQL
     * @param ds
     *            DataSource
     */
    public void gerarRelatorio(String arquivoJasper, FormatoArquivo formato, Map<String, Object> params, OutputStream outputStream, String htmlImagesDir, String htmlImagesURI, Collection<?> beanCollection, DataSource ds)
            throws Exception {

        if(Strings.isNullOrEmpty(arquivoJasper)) {
            throw new IllegalStateException("Informe o arquivo .jasper do relatório");
        }

        if(formato == null) {
            throw new IllegalStateException("Informe o formato do relatório");
        }

        if(outputStream == null) {
            throw new IllegalStateException("Informe o stream de saída do relatório");
        }

        Connection conexao = null;

        String baseDir = StringUtil.addSlash(configuracao.get("app.diretorioJasper"));

        // Moves each directory segment of arquivoJasper into baseDir, leaving only the file name.
        // For example, "sub/rel.jasper" adds "sub" to baseDir and leaves "rel.jasper". The
        // pre-increment skips the separator itself.
        int posBarra = 0;
        while(arquivoJasper.contains("/")) {
            posBarra = arquivoJasper.indexOf("/");
            baseDir += arquivoJasper.substring(0, posBarra);
            baseDir = StringUtil.addSlash(baseDir);
            arquivoJasper = arquivoJasper.substring(++posBarra, arquivoJasper.length());
        }
        // Backslash segments are handled after forward slashes. So "a/b\\c.jasper" moves "a", then
        // "b". In "a\\b/c.jasper", the first loop moves "a\\b" as one segment.
        int posContraBarra = 0;
        while(arquivoJasper.contains("\\")) {
            posContraBarra = arquivoJasper.indexOf("\\");
            baseDir += arquivoJasper.substring(0, posContraBarra);
            baseDir = StringUtil.addSlash(baseDir);
            arquivoJasper = arquivoJasper.substring(++posContraBarra, arquivoJasper.length());
        }

        if(params == null) {
            params = new HashMap<>();
        }

        // This always overwrites any SUBREPORT_DIR the caller set, pointing it at the directory
        // that holds the main report.
        params.put("SUBREPORT_DIR", baseDir);

        // Colocando um resolver pra resolver possíveis subreports
        SimpleFileResolver sfr = new SimpleFileResolver(new File(baseDir));
        // Lets subreport paths given as absolute paths resolve too, not only those relative to
        // baseDir.
        sfr.setResolveAbsolutePath(true);
        params.put(JRParameter.REPORT_FILE_RESOLVER, sfr);

        // This always replaces any locale the caller passed with pt-BR.
        params.put("REPORT_LOCALE", new Locale("pt", "BR"));

        try {

            // A connection is opened only when the caller supplied none and there is no bean
            // collection. Only that connection is closed in finally. A caller's REPORT_CONNECTION
            // is left open.
            if(!params.containsKey(JRParameter.REPORT_CONNECTION) && beanCollection == null) {
                if(ds == null) {
                    throw new IllegalStateException("Informe o DataSource para executar o relário");
                }

                conexao = ds.getConnection();
                params.put(JRParameter.REPORT_CONNECTION, conexao);
            }

            // Formats in this list fill as one continuous page unless the caller set
            // IS_IGNORE_PAGINATION. XLSX, PDF and RTF keep pagination.
            if(formato == FormatoArquivo.XLS || formato == FormatoArquivo.HTML || formato == FormatoArquivo.CSV) {
                if(!params.containsKey(JRParameter.IS_IGNORE_PAGINATION)) {
                    params.put(JRParameter.IS_IGNORE_PAGINATION, Boolean.TRUE);
                }
            }

            File jasperFile = new File(baseDir + arquivoJasper);
            JasperReportsContext jasperReportsContext = DefaultJasperReportsContext.getInstance();
            // DefaultJasperReportsContext is a shared instance. This font setting therefore
            // applies to every report filled in the JVM, not only this one.
            jasperReportsContext.setProperty("net.sf.jasperreports.default.font.name", "SansSerif");
            JasperPrint jp = null;
            try (FileInputStream jasperStream = new FileInputStream(jasperFile)) {
                if(beanCollection == null) {
                    jp = JasperFillManager.fillReport(jasperStream, params);
                } else {
                    jp = JasperFillManager.fillReport(jasperStream, params, new JRBeanCollectionDataSource(beanCollection));
                }
            }

            if(formato == FormatoArquivo.PDF) {

                JasperExportManager.exportReportToPdfStream(jp, outputStream);

            } else if(formato == FormatoArquivo.XLS) {

                JRXlsExporter exporterXLS = new JRXlsExporter();
                exporterXLS.setParameter(JRXlsExporterParameter.JASPER_PRINT, jp);
                exporterXLS.setParameter(JRXlsExporterParameter.OUTPUT_STREAM, outputStream);
                // The XLS output drops empty rows, empty columns, page margins and graphics. Cell
                // type detection lets numeric fields land as numeric cells. Everything goes to a
                // single sheet named RELATORIO. The encoding follows the JVM default charset.
                exporterXLS.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
                exporterXLS.setParameter(JRXlsExporterParameter.IS_FONT_SIZE_FIX_ENABLED, Boolean.FALSE);
                exporterXLS.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
                exporterXLS.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS, Boolean.TRUE);
                exporterXLS.setParameter(JRXlsExporterParameter.IGNORE_PAGE_MARGINS, Boolean.TRUE);
                exporterXLS.setParameter(JRXlsExporterParameter.IS_IGNORE_GRAPHICS, Boolean.TRUE);
                exporterXLS.setParameter(JRXlsExporterParameter.IS_IGNORE_CELL_BORDER, Boolean.FALSE);
                exporterXLS.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
                exporterXLS.setParameter(JRXlsExporterParameter.SHEET_NAMES, new String[]{
                        "RELATORIO"
                        });
                exporterXLS.setParameter(JRXlsExporterParameter.CHARACTER_ENCODING, Charset.defaultCharset().name());
                exporterXLS.exportReport();

            } else if(formato == FormatoArquivo.XLSX) {

                // XLSX reuses the XLS parameter keys and the same settings as the XLS branch.
                JRXlsxExporter exporterXLS = new JRXlsxExporter();
                exporterXLS.setParameter(JRXlsExporterParameter.JASPER_PRINT, jp);
                exporterXLS.setParameter(JRXlsExporterParameter.OUTPUT_STREAM, outputStream);
                exporterXLS.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
                exporterXLS.setParameter(JRXlsExporterParameter.IS_FONT_SIZE_FIX_ENABLED, Boolean.FALSE);
                exporterXLS.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
                exporterXLS.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_COLUMNS, Boolean.TRUE);
                exporterXLS.setParameter(JRXlsExporterParameter.IGNORE_PAGE_MARGINS, Boolean.TRUE);
                exporterXLS.setParameter(JRXlsExporterParameter.IS_IGNORE_GRAPHICS, Boolean.TRUE);
                exporterXLS.setParameter(JRXlsExporterParameter.IS_IGNORE_CELL_BORDER, Boolean.FALSE);
                exporterXLS.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
                exporterXLS.setParameter(JRXlsExporterParameter.SHEET_NAMES, new String[]{
                        "RELATORIO"
                        });
                exporterXLS.setParameter(JRXlsExporterParameter.CHARACTER_ENCODING, Charset.defaultCharset().name());
                exporterXLS.exportReport();

            } else if(formato == FormatoArquivo.CSV) {

                // The listed bands are excluded from the CSV. Title, column header, detail and
                // other unlisted bands are still exported.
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

                JRCsvExporter exporterCSV = new JRCsvExporter();
                exporterCSV.setParameter(JRCsvExporterParameter.JASPER_PRINT, jp);
                exporterCSV.setParameter(JRCsvExporterParameter.OUTPUT_STREAM, outputStream);
                // Fields are separated by semicolons and records end with CRLF.
                exporterCSV.setParameter(JRCsvExporterParameter.FIELD_DELIMITER, ";");
                exporterCSV.setParameter(JRCsvExporterParameter.RECORD_DELIMITER, "\r\n");
                exporterCSV.setParameter(JRCsvExporterParameter.IGNORE_PAGE_MARGINS, Boolean.TRUE);
                exporterCSV.setParameter(JRCsvExporterParameter.FILTER, filter);
                exporterCSV.setParameter(JRCsvExporterParameter.CHARACTER_ENCODING, Charset.defaultCharset().name());
                exporterCSV.exportReport();

            } else if(formato == FormatoArquivo.HTML) {

                // This check runs after the fill, so the report's query has already executed when
                // HTML is rejected.
                throw new IllegalArgumentException("O formato HTML não é mais suportado.");

            } else if(formato == FormatoArquivo.RTF) {

                JRRtfExporter exporterRTF = new JRRtfExporter();
                exporterRTF.setParameter(JRExporterParameter.JASPER_PRINT, jp);
                exporterRTF.setParameter(JRExporterParameter.OUTPUT_STREAM, outputStream);
                exporterRTF.setParameter(JRExporterParameter.CHARACTER_ENCODING, Charset.defaultCharset().name());
                exporterRTF.exportReport();

            } else {

                // Reached for any FormatoArquivo value not handled above.
                throw new BusinessException("O formato do relatório não é suportado");

            }
        } finally {
            // This runs even when filling or exporting throws, so the connection opened here never
            // outlives the call.
            if(conexao != null) {
                conexao.close();
            }
        }
    }

    /**
     * Gera um relatório baseado nos parâmetros passados
     *
     * @param arquivoJasper
     *            Nome do arquivo .jasper, relativo ao diretório configurado em app.diretorioJasper
     * @param formato
     *            Formato de saída do relatório
     * @param params
     *            Parâmetros necessários pro relatório
     * @param outputStream
     *            Stream de saída
     * @param htmlImagesDir
     *            Não utilizado
     * @param htmlImagesURI
     *            Não utilizado
     * @param beanCollection
     *            Colection de Beans com os itens do relatório, caso não tenha será usada a conexão SQL
     */
    public void gerarRelatorio(String arquivoJasper, FormatoArquivo formato, Map<String, Object> params, OutputStream outputStream, String htmlImagesDir, String htmlImagesURI, Collection<?> beanCollection)
            throws Exception {
        // Without an explicit DataSource, SQL reports run against dataSourceLeitura.
        gerarRelatorio(arquivoJasper, formato, params, outputStream, htmlImagesDir, htmlImagesURI, beanCollection, dataSourceLeitura);
    }

    /**
     * Gera um relatório baseado nos parâmetros passados
     *
     * @param arquivoJasper
     *            Nome do arquivo .jasper, relativo ao diretório configurado em app.diretorioJasper
     * @param formato
     *            Formato de saída do relatório
     * @param params
     *            Parâmetros necessários pro relatório
     * @param outputStream
     *            Stream de saída
     */
    public void gerarRelatorio(String arquivoJasper, FormatoArquivo formato, Map<String, Object> params, OutputStream outputStream)
            throws Exception {
        // With no bean collection, rows come from dataSourceLeitura unless params already holds
        // REPORT_CONNECTION.
        gerarRelatorio(arquivoJasper, formato, params, outputStream, null, null, null);
    }

    /**
     * Gera um relatório baseado nos parâmetros passados
     *
     * @param arquivoJasper
     *            Nome do arquivo .jasper, relativo ao diretório configurado em app.diretorioJasper
     * @param formato
     *            Formato de saída do relatório
     * @param params
     *            Parâmetros necessários pro relatório
     * @param outputStream
     *            Stream de saída
     */
    public void gerarRelatorio(String arquivoJasper, FormatoArquivo formato, Map<String, Object> params, OutputStream outputStream, DataSource ds)
            throws Exception {
        gerarRelatorio(arquivoJasper, formato, params, outputStream, null, null, null, ds);
    }

    public void gerarRelatorio(String arquivoJasper, FormatoArquivo formato, OutputStream outputStream)
            throws Exception {
        gerarRelatorio(arquivoJasper, formato, null, outputStream, null, null, null);
    }

    public void gerarRelatorio(String arquivoJasper, FormatoArquivo formato, OutputStream outputStream, DataSource ds)
            throws Exception {
        gerarRelatorio(arquivoJasper, formato, null, outputStream, null, null, null, ds);
    }

    /**
     * Gera um relatório baseado nos parâmetros passados
     *
     * @param arquivoJasper
     *            Nome do arquivo .jasper, relativo ao diretório configurado em app.diretorioJasper
     * @param formato
     *            Formato de saída do relatório
     * @param params
     *            Parâmetros necessários pro relatório
     * @param htmlImagesDir
     *            Não utilizado
     * @param htmlImagesURI
     *            Não utilizado
     * @param beanCollection
     *            Colection de Beans com os itens do relatório, caso não tenha será usada a conexão SQL
     * @return Bytes produzidos pelo relatório.
     */
    public byte[] gerarRelatorio(String arquivoJasper, FormatoArquivo formato, Map<String, Object> params, String htmlImagesDir, String htmlImagesURI, Collection<?> beanCollection)
            throws Exception {
        // The whole report is buffered in memory before the bytes are returned.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        gerarRelatorio(arquivoJasper, formato, params, baos, htmlImagesDir, htmlImagesURI, beanCollection);
        return baos.toByteArray();
    }

    /**
     * Gera um relatório baseado nos parâmetros passados
     *
     * @param arquivoJasper
     *            Nome do arquivo .jasper, relativo ao diretório configurado em app.diretorioJasper
     * @param formato
     *            Formato de saída do relatório
     * @param params
     *            Parâmetros necessários pro relatório
     * @param htmlImagesDir
     *            Não utilizado
     * @param htmlImagesURI
     *            Não utilizado
     * @param beanCollection
     *            Colection de Beans com os itens do relatório, caso não tenha será usada a conexão SQL
     * @return Bytes produzidos pelo relatório.
     */
    public byte[] gerarRelatorio(String arquivoJasper, FormatoArquivo formato, Map<String, Object> params, String htmlImagesDir, String htmlImagesURI, Collection<?> beanCollection, DataSource ds)
            throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        gerarRelatorio(arquivoJasper, formato, params, baos, htmlImagesDir, htmlImagesURI, beanCollection, ds);
        return baos.toByteArray();
    }

    /**
     * Gera um relatório baseado nos parâmetros passados
     *
     * @param arquivoJasper
     *            Nome do arquivo .jasper, relativo ao diretório configurado em app.diretorioJasper
     * @param formato
     *            Formato de saída do relatório
     * @param params
     *            Parâmetros necessários pro relatório
     * @return Bytes produzidos pelo relatório.
     */
    public byte[] gerarRelatorio(String arquivoJasper, FormatoArquivo formato, Map<String, Object> params)
            throws Exception {
        return gerarRelatorio(arquivoJasper, formato, params, null, null, null);
    }

    /**
     * Gera um relatório baseado nos parâmetros passados
     *
     * @param arquivoJasper
     *            Nome do arquivo .jasper, relativo ao diretório configurado em app.diretorioJasper
     * @param formato
     *            Formato de saída do relatório
     * @param params
     *            Parâmetros necessários pro relatório
     * @return Bytes produzidos pelo relatório.
     */
    public byte[] gerarRelatorio(String arquivoJasper, FormatoArquivo formato, Map<String, Object> params, DataSource ds)
            throws Exception {
        return gerarRelatorio(arquivoJasper, formato, params, null, null, null, ds);
    }

    /**
     * Gera um relatório baseado nos parâmetros passados
     *
     * @param arquivoJasper
     *            Nome do arquivo .jasper, relativo ao diretório configurado em app.diretorioJasper
     * @param formato
     *            Formato de saída do relatório
     * @return Bytes produzidos pelo relatório.
     */
    public byte[] gerarRelatorio(String arquivoJasper, FormatoArquivo formato)
            throws Exception {
        return gerarRelatorio(arquivoJasper, formato, null, null, null, null);
    }

    /**
     * Gera um relatório baseado nos parâmetros passados
     *
     * @param arquivoJasper
     *            Nome do arquivo .jasper, relativo ao diretório configurado em app.diretorioJasper
     * @param formato
     *            Formato de saída do relatório
     * @return Bytes produzidos pelo relatório.
     */
    public byte[] gerarRelatorio(String arquivoJasper, FormatoArquivo formato, DataSource ds)
            throws Exception {
        return gerarRelatorio(arquivoJasper, formato, null, null, null, null, ds);
    }

    /**
     * Looks up resources as files under resourceDir.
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
                File f = new File(resourceDir + name);
                url = f.toURI().toURL();
                return url;
            } catch (MalformedURLException e) {
                return null;
            }
        }
    }
}
