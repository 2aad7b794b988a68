/*
 * Fills RequestTimerFilter's static page and REST queues directly and reads the per-URL summaries
 * that BasePerformanceBean builds from them. The summaries are read first unfiltered, then after
 * sumarizar with a start date and a percentage window. The queues are shared static state, so they
 * are emptied after each test.
 */
package norlano.websupport.web.bean.administracao;

import static org.junit.Assert.assertEquals;

import norlano.websupport.web.bean.administracao.BasePerformanceBean.SumarizacaoDTO;
import norlano.websupport.web.servlet.RequestTimerFilter;
import norlano.websupport.web.servlet.RequestTimerFilter.RequestTimeDTO;

import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Sumarização por URL das filas do RequestTimerFilter e o corte do período por percentual.
 */
public class BasePerformanceBeanTest {

    private static final long MINUTO = 60000;

    @After
    public void limpar() {
        RequestTimerFilter.requestTimeLog.clear();
        RequestTimerFilter.requestTimeRestLog.clear();
    }

    @Test
    public void sumarizaPorUrlECortaPeloPercentual() {
        long agora = System.currentTimeMillis();
        // Times are relative to now, so the one-hour window stays stable whatever the clock.
        // /app/b is at 40 and 5 minutes ago, /app/a at 5 minutes, and the REST call at 2 minutes.
        RequestTimerFilter.requestTimeLog.add(new RequestTimeDTO("/app/b", agora - 40 * MINUTO, 100));
        RequestTimerFilter.requestTimeLog.add(new RequestTimeDTO("/app/a", agora - 5 * MINUTO, 200));
        RequestTimerFilter.requestTimeLog.add(new RequestTimeDTO("/app/b", agora - 5 * MINUTO, 301));
        RequestTimerFilter.requestTimeRestLog.add(new RequestTimeDTO("/app/rest/x", agora - 2 * MINUTO, 50));

        BasePerformanceBean bean = new BasePerformanceBean();
        List<SumarizacaoDTO> paginas = bean.getSumarizacao();
        // ordenado pela URL; média em divisão inteira
        assertEquals("/app/a", paginas.get(0).getUrl());
        SumarizacaoDTO b = paginas.get(1);
        assertEquals(2, b.getNumRequests());
        assertEquals(401, b.getTotalDurationMillis());
        // 401 / 2 = 200.5, and the remainder is dropped.
        assertEquals(200, b.getMeanDurationMillis());
        assertEquals(1, bean.getSumarizacaoRest().size());

        // do começo da última hora até a metade dela: só a requisição de 40 min atrás
        bean.setDataMinima(new java.util.Date(agora - 60 * MINUTO));
        // With dataMinima an hour back, 0% to 50% spans from 60 to 30 minutes ago, which holds
        // only the 100 ms /app/b request.
        bean.setFiltroDePercentual(0);
        bean.setFiltroAtePercentual(50);
        // The new filters take effect only when sumarizar runs, after all three are set.
        bean.sumarizar();
        assertEquals(1, bean.getSumarizacao().size());
        assertEquals(100, bean.getSumarizacao().get(0).getTotalDurationMillis());
        // The REST call from 2 minutes ago falls outside the window too, so the filter applies to
        // both queues.
        assertEquals(0, bean.getSumarizacaoRest().size());
    }
}
