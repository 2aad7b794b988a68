/*
 * Report screen with two downloads. gerar fills the vendas/plano.jasper template, choosing the
 * service from servico and the data source from fonte. exportarCsv writes every product to CSV
 * with the columns ticked in colunas. The fields hold the page's choices and start as
 * jasperService, sql, PDF and all three columns.
 */
package norlano.exemplo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.supercsv.cellprocessor.FmtNumber;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.constraint.NotNull;

import norlano.websupport.service.JasperService;
import norlano.websupport.service.JasperService_Warn;
import norlano.websupport.util.DownloadUtil;
import norlano.websupport.util.FormatoArquivo;
import norlano.websupport.util.csv.ColunaCsv;
import norlano.websupport.util.csv.CsvUtil;
import norlano.websupport.web.bean.BaseBean;
import norlano.websupport.web.bean.Bean;

/**
 * Tela de relatórios (/app/relatorios): o plano de vendas (vendas/plano.jasper) preenchido pelo
 * banco de leitura ou pela lista de produtos, e os produtos em CSV com as colunas escolhidas.
 */
@SuppressWarnings("serial")
@Bean
public class RelatorioBean extends BaseBean {

	@Inject
	private transient JasperService jasperService;

	@Inject
	private transient JasperService_Warn jasperService_Warn;

	@Inject
	private transient ProdutoService produtoService;

	private String servico = "jasperService";
	private String fonte = "sql";
	private FormatoArquivo formato = FormatoArquivo.PDF;
	private List<String> colunas = new ArrayList<>(Arrays.asList("id", "nome", "preco"));

	public void gerar() throws Exception {
		// Only fonte "beans" passes the products ordered by nome. Any other value, including the
		// default "sql", passes null.
		Collection<?> beans = "beans".equals(fonte) ? produtoService.pesquisar("nome", true) : null;
		// imagens do HTML (JasperService_Warn)
		String dirImagens = System.getProperty("java.io.tmpdir");
		byte[] relatorio;
		try {
			// Only the exact string "jasperService_Warn" picks that service; any other value falls
			// back to jasperService.
			if ("jasperService_Warn".equals(servico)) {
				relatorio = jasperService_Warn.gerarRelatorio("vendas/plano.jasper", formato, null, dirImagens, null, beans);
			} else {
				relatorio = jasperService.gerarRelatorio("vendas/plano.jasper", formato, null, dirImagens, null, beans);
			}
		} catch (IllegalArgumentException | IllegalStateException e) {
			addError(e.getMessage());
			return;
		}
		// The extension comes from the enum name, so PDF gives plano.pdf.
		DownloadUtil.forcarDownloadJSF(relatorio, "plano." + formato.name().toLowerCase());
	}

	public void exportarCsv() throws Exception {
		// Brazilian symbols with two decimals: 1234.5 is written as 1.234,50.
		DecimalFormat moeda = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
		Map<String, ColunaCsv> todas = new LinkedHashMap<>();
		todas.put("id", new ColunaCsv("Código", "id", new NotNull()));
		todas.put("nome", new ColunaCsv("Nome", "nome", new NotNull()));
		// Optional lets a null price pass. id and nome are wrapped in NotNull, so a null value
		// there fails the CSV generation.
		todas.put("preco", new ColunaCsv("Preço", "preco", new Optional(new FmtNumber(moeda))));
		List<ColunaCsv> escolhidas = new ArrayList<>();
		// Walking the map instead of colunas keeps the order id, nome, preco whatever order the
		// page sent. Unknown names are ignored, and an empty selection yields no columns.
		for (String c : todas.keySet()) {
			if (colunas.contains(c)) {
				escolhidas.add(todas.get(c));
			}
		}
		DownloadUtil.forcarDownloadJSF(CsvUtil.gerarCSV(escolhidas, produtoService.pesquisar("nome", true)), "produtos.csv");
	}

	public FormatoArquivo[] getFormatos() {
		return FormatoArquivo.values();
	}

	public String getServico() {
		return servico;
	}

	public void setServico(String servico) {
		this.servico = servico;
	}

	public String getFonte() {
		return fonte;
	}

	public void setFonte(String fonte) {
		this.fonte = fonte;
	}

	public FormatoArquivo getFormato() {
		return formato;
	}

	public void setFormato(FormatoArquivo formato) {
		this.formato = formato;
	}

	public List<String> getColunas() {
		return colunas;
	}

	public void setColunas(List<String> colunas) {
		this.colunas = colunas;
	}
}
