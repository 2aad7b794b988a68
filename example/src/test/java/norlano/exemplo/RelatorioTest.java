/*
 * Checks the report screen over HTTP and the two Jasper services called directly, all against the
 * example server. The main test posts the screen's form through PaginaJsf for each service, data
 * source and format. It checks the download header and then passes the bytes to conferir, which
 * opens each format with its own library and looks for the same plan rows. The other tests take
 * the services from the Spring context to cover HTML with a null parameter map, release of the
 * .jasper file after PDF output, and the argument checks shared by both services.
 */
package norlano.exemplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import norlano.websupport.SpringContext;
import norlano.websupport.service.JasperService;
import norlano.websupport.service.JasperService_Warn;
import norlano.websupport.util.FormatoArquivo;

/**
 * A tela de relatórios (/app/relatorios) baixa o plano de vendas (vendas/plano.jasper, compilado
 * pelo build do exemplo) em cada formato, pelos dois serviços, do banco de leitura e da lista de
 * produtos; e os produtos em CSV com as colunas escolhidas.
 */
public class RelatorioTest {

	@BeforeClass
	public static void iniciar() throws Exception {
		// Every test reaches the application through PaginaJsf or SpringContext, so the server
		// must be up before any of them runs.
		ExemploServidor.iniciar();
	}

	@Test
	public void planoEmCadaFormatoDeCadaFonteEServico() throws Exception {
		PaginaJsf tela = new PaginaJsf("/app/relatorios");
		for (String servico : new String[] {"jasperService", "jasperService_Warn"}) {
			for (String fonte : new String[] {"sql", "beans"}) {
				for (FormatoArquivo formato : FormatoArquivo.values()) {
					// caso labels each combination, so a failed assertion names the service,
					// source and format that broke.
					String caso = servico + " " + fonte + " " + formato;
					// The arguments after the first two are name/value pairs posted as form
					// fields. form1:gerar with "Baixar" chooses the report download, not the CSV
					// button used in csvComAsColunasEscolhidas.
					HttpResponse<byte[]> r = tela.baixar("form1", "form1", "form1:servico", servico, "form1:fonte", fonte, "form1:formato", formato.name(),
							"form1:gerar", "Baixar");
					// Only jasperService refuses HTML. It answers with the page carrying the
					// message instead of a file, so the header and content checks are skipped.
					// jasperService_Warn still produces HTML and falls through to them.
					if (formato == FormatoArquivo.HTML && servico.equals("jasperService")) {
						String pagina = new String(r.body(), StandardCharsets.ISO_8859_1);
						assertTrue(caso + pagina, pagina.contains("O formato HTML não é mais suportado."));
						continue;
					}
					// The file name is the report name plus the lower-case enum name; for example,
					// XLSX gives plano.xlsx.
					assertEquals(caso, "attachment; filename=\"plano." + formato.name().toLowerCase() + "\"", r.headers().firstValue("Content-Disposition").get());
					conferir(caso, formato, r.body());
				}
			}
		}
	}

	private static void conferir(String caso, FormatoArquivo formato, byte[] b) throws Exception {
		// Decoded with the JVM default charset and used only by the CSV, HTML and RTF branches.
		// The exact CSV match on "Preço" holds only when that charset matches the bytes.
		String texto = new String(b, Charset.defaultCharset());
		switch (formato) {
		case PDF:
			PdfReader pdf = new PdfReader(b);
			assertEquals(caso, 1, pdf.getNumberOfPages());
			// In text formats the price is written with a decimal comma, so 15.9 appears as 15,90.
			assertTrue(caso, new PdfTextExtractor(pdf).getTextFromPage(1).contains("Caderno 15,90"));
			break;
		case XLS:
		case XLSX:
			// XLS is read with HSSFWorkbook and XLSX with XSSFWorkbook; both sit behind Workbook,
			// so one set of cell checks serves both.
			Workbook planilha = formato == FormatoArquivo.XLS ? new HSSFWorkbook(new ByteArrayInputStream(b)) : new XSSFWorkbook(new ByteArrayInputStream(b));
			Sheet folha = planilha.getSheet("RELATORIO");
			// Rows are zero-based: row 0 is the title, row 1 the header, and rows 2 to 4 hold
			// Caderno, Caneta and Mochila, the same order as the CSV below.
			Row linha = folha.getRow(2);
			assertEquals(caso, "Preço", folha.getRow(1).getCell(1).getStringCellValue());
			assertEquals(caso, "Caderno", linha.getCell(0).getStringCellValue());
			// Here the price is a numeric cell, compared as 15.9 with zero tolerance.
			assertEquals(caso, 15.9, linha.getCell(1).getNumericCellValue(), 0);
			assertEquals(caso, "Mochila", folha.getRow(4).getCell(0).getStringCellValue());
			break;
		case CSV:
			// The Jasper CSV uses ';' as separator and CRLF line ends, and its title line carries
			// a trailing separator.
			assertEquals(caso, "Plano de vendas;\r\nProduto;Preço\r\nCaderno;15,90\r\nCaneta;2,50\r\nMochila;120,00\r\n", texto);
			break;
		case HTML:
			assertTrue(caso, texto.contains(">Caderno</span>") && texto.contains(">120,00</span>"));
			break;
		case RTF:
			assertTrue(caso, texto.startsWith("{\\rtf1") && texto.contains("Caderno") && texto.contains("120,00"));
			break;
		}
	}

	@Test
	public void csvComAsColunasEscolhidas() throws Exception {
		PaginaJsf tela = new PaginaJsf("/app/relatorios");
		// form1:colunas is sent twice to post a multi-valued field selecting nome and preco. The
		// expected CSV differs from the Jasper one: quoted fields, LF line ends and column labels
		// as header.
		HttpResponse<byte[]> r = tela.baixar("form1", "form1", "form1:colunas", "nome", "form1:colunas", "preco", "form1:csv", "Baixar CSV");
		assertEquals("attachment; filename=\"produtos.csv\"", r.headers().firstValue("Content-Disposition").get());
		assertEquals("\"Nome\";\"Preço\"\n\"Caderno\";\"15,90\"\n\"Caneta\";\"2,50\"\n\"Mochila\";\"120,00\"\n",
				new String(r.body(), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void htmlSemDiretorioDeImagens() throws Exception {
		// The cast selects the Map overload with a null map. No bean collection is given, so the
		// report runs its own SQL, which is why the label says sql.
		byte[] b = SpringContext.get(JasperService_Warn.class).gerarRelatorio("vendas/plano.jasper", FormatoArquivo.HTML, (Map<String, Object>) null);
		conferir("jasperService_Warn sql HTML", FormatoArquivo.HTML, b);
	}

	@Test
	public void arquivoDoRelatorioFechadoAposGerar() throws Exception {
		// The PDF bytes are discarded; only the file handles left afterwards matter.
		SpringContext.get(JasperService.class).gerarRelatorio("vendas/plano.jasper", FormatoArquivo.PDF);
		// descritores abertos pelo processo (Linux)
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertFalse(fd.getCanonicalPath().endsWith("plano.jasper"));
		}
	}

	/**
	 * Unlike Runnable, this lets lambdas throw the checked exceptions of gerarRelatorio.
	 */
	interface Chamada {
		void executar() throws Exception;
	}

	/**
	 * The test passes only on IllegalStateException with exactly this message. The AssertionError
	 * from fail is not caught, and any other exception escapes too.
	 */
	private static void falha(String mensagem, Chamada chamada) throws Exception {
		try {
			chamada.executar();
			fail(mensagem);
		} catch (IllegalStateException e) {
			assertEquals(mensagem, e.getMessage());
		}
	}

	@Test
	public void verificacoesDosDoisServicos() throws Exception {
		JasperService js = SpringContext.get(JasperService.class);
		JasperService_Warn jw = SpringContext.get(JasperService_Warn.class);
		OutputStream out = new ByteArrayOutputStream();
		String plano = "vendas/plano.jasper";
		// A null path and an empty path give the same message.
		falha("Informe o arquivo .jasper do relatório", () -> js.gerarRelatorio(null, FormatoArquivo.PDF, out));
		falha("Informe o arquivo .jasper do relatório", () -> jw.gerarRelatorio("", FormatoArquivo.PDF, out));
		falha("Informe o formato do relatório", () -> js.gerarRelatorio(plano, null, out));
		falha("Informe o formato do relatório", () -> jw.gerarRelatorio(plano, null, out));
		falha("Informe o stream de saída do relatório", () -> js.gerarRelatorio(plano, FormatoArquivo.PDF, (OutputStream) null));
		falha("Informe o stream de saída do relatório", () -> jw.gerarRelatorio(plano, FormatoArquivo.PDF, (OutputStream) null));
		// sem coleção de beans nem conexão, o SQL do relatório precisa de um DataSource
		falha("Informe o DataSource para executar o relário", () -> js.gerarRelatorio(plano, FormatoArquivo.PDF, out, (DataSource) null));
		falha("Informe o DataSource para executar o relário", () -> jw.gerarRelatorio(plano, FormatoArquivo.PDF, out, (DataSource) null));
	}
}
