/*
 * Builds chart data for a transactions dashboard from the hourly statistics returned by
 * HistoricoRevisaoService.pesquisarEstatisticaTransacao. doIniciar turns each entry into one
 * x-axis label and one value in each of two series, stored as JavaScript-style array literal
 * strings, and raises the y-axis maximum to fit the data. Each getter runs doIniciar on its first
 * call and afterwards returns the cached strings.
 */
package norlano.websupport.web.bean.administracao;

import norlano.websupport.service.HistoricoRevisaoService;
import norlano.websupport.web.bean.BaseBean;

import java.text.SimpleDateFormat;
import java.util.List;

import javax.inject.Inject;

public class BaseHistoricoRevisaoBean extends BaseBean {

    @Inject
    private HistoricoRevisaoService historicoRevisaoService;
    private List<HistoricoRevisaoService.EstatisticaTransacaoDTO> sumarizacao;
    private boolean iniciado;
    private String seriesDataDML;
    private String seriesDataTotais;
    private String xAxisCategories;
    /**
     * Starts at 1000 and only grows, so a chart never gets a smaller y-axis ceiling than this.
     */
    private int yAxisMax = 1000;

    public void doIniciar() {
        sumarizacao = historicoRevisaoService.pesquisarEstatisticaTransacao();
        
        // sdf1 parses the stored day key, sdf2 formats it as day and abbreviated month for the
        // label.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MMM");
        
        seriesDataDML = "[";
        seriesDataTotais = "[";
        xAxisCategories = "[";
        
        try {
            for (HistoricoRevisaoService.EstatisticaTransacaoDTO dto : sumarizacao) {
                // Each label is quoted for the array literal: the reformatted day, a space, the
                // hour and "h".
                xAxisCategories += "'" + sdf2.format(sdf1.parse(dto.getDia())) + " " + dto.getHora() + "h',";
                seriesDataDML += dto.getTransacoesDML() + ",";
                seriesDataTotais += dto.getTransacoesTotais() + ",";
                
                // Whenever a value exceeds the current ceiling, the ceiling becomes that value
                // plus 1000; e.g. ceiling 1000, DML 1500 gives 2500, then a total of 2200 leaves
                // it at 2500.
                if (yAxisMax < dto.getTransacoesDML().intValue()) {
                    yAxisMax = dto.getTransacoesDML().intValue() + 1000;
                }
                
                if (yAxisMax < dto.getTransacoesTotais().intValue()) {
                    yAxisMax = dto.getTransacoesTotais().intValue() + 1000;
                }
            }
        } catch (Exception e) {
            log.error("Falha ao gerar dashboard de Transações", e);
        }
        
        // remove a vírgula final, se houver, antes de fechar o array
        if (seriesDataDML.endsWith(",")) {
            seriesDataDML = seriesDataDML.substring(0, seriesDataDML.length() - 1);
        }
        seriesDataDML += "]";
        if (seriesDataTotais.endsWith(",")) {
            seriesDataTotais = seriesDataTotais.substring(0, seriesDataTotais.length() - 1);
        }
        seriesDataTotais += "]";
        if (xAxisCategories.endsWith(",")) {
            xAxisCategories = xAxisCategories.substring(0, xAxisCategories.length() - 1);
        }
        xAxisCategories += "]";
        
        // Set even after a failure, so later getters reuse the partial strings instead of querying
        // again.
        iniciado = true;
    }
    
    public String getSeriesDataDML() {
        if (!iniciado) {
            doIniciar();
        }
        
        return seriesDataDML;
    }

    public String getSeriesDataTotais() {
        if (!iniciado) {
            doIniciar();
        }
        
        return seriesDataTotais;
    }

    public String getXAxisCategories() {
        if (!iniciado) {
            doIniciar();
        }
        
        return xAxisCategories;
    }

    public int getYAxisMax() {
        if (!iniciado) {
            doIniciar();
        }
        
        return yAxisMax;
    }    
}
