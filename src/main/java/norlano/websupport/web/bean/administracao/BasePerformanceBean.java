/*
 * Summarises request timings collected in RequestTimerFilter's two static queues, one for general
 * requests and one for REST requests, into per-URL count, total and mean duration. The displayed
 * window is expressed as two percentages of the span from dataMinima to the current time;
 * doIniciar sets dataMinima to one hour ago with the full 0 to 100 range and then calls sumarizar,
 * and later sumarizar calls after the filter setters recompute the window. The private sumarizar
 * groups in-window entries by URL in a TreeMap, so each result list is ordered by URL, and it also
 * moves dataMinima to the oldest timestamp it sees. The two list getters run doIniciar once on
 * first use.
 */
package norlano.websupport.web.bean.administracao;

import norlano.websupport.web.bean.BaseBean;
import norlano.websupport.web.servlet.RequestTimerFilter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

public class BasePerformanceBean extends BaseBean {

    private List<SumarizacaoDTO> sumarizacao;
    private List<SumarizacaoDTO> sumarizacaoRest;
    private Date dataMinima;
    private Date exibindoDe;
    private Date exibindoAte;
    private Integer filtroDePercentual;
    private Integer filtroAtePercentual;
    /**
     * Guards the lazy first initialisation done by the list getters.
     */
    private boolean iniciado;
    
    public void iniciar() {
        doIniciar();
    }
    
    public void doIniciar() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, -1);
        dataMinima = cal.getTime();
        filtroDePercentual = 0;
        filtroAtePercentual = 100;        
        sumarizar();
        iniciado = true;
    }
    
    public void sumarizar() {
        // Window bounds are dataMinima plus a percentage of (now - dataMinima); e.g. dataMinima 60
        // minutes ago with filters 25 and 100 gives 45 minutes ago up to now. Each line reads the
        // clock separately, so the two "now" values can differ slightly.
        exibindoDe = new Date((long)(dataMinima.getTime() + (filtroDePercentual*1.0/100*(System.currentTimeMillis() - dataMinima.getTime()))));
        exibindoAte = new Date((long)(dataMinima.getTime() + (filtroAtePercentual*1.0/100*(System.currentTimeMillis() - dataMinima.getTime()))));
        // Each call may replace dataMinima with the oldest entry of its queue; when both queues
        // have entries, the REST queue's oldest timestamp is the one kept.
        sumarizacao = sumarizar(RequestTimerFilter.requestTimeLog);
        sumarizacaoRest = sumarizar(RequestTimerFilter.requestTimeRestLog);
        
        // dataMinima can have moved later than the computed start, so the start is clamped to it.
        if (dataMinima.getTime() > exibindoDe.getTime()) {
            exibindoDe = dataMinima;
        }
        
        // A 100 upper filter stays 100 so the window keeps reaching the current time; any other
        // value is recomputed against the new dataMinima, e.g. dataMinima now 30 minutes ago and
        // exibindoAte 15 minutes ago gives 50.
        if (filtroAtePercentual != 100) {
            filtroAtePercentual = (int)(100.0*(exibindoAte.getTime() - dataMinima.getTime())/(System.currentTimeMillis() - dataMinima.getTime()));
        }
        
        // The lower percentage is always recomputed against the possibly moved dataMinima; the int
        // cast truncates the fraction.
        filtroDePercentual = (int)(100.0*(exibindoDe.getTime() - dataMinima.getTime())/(System.currentTimeMillis() - dataMinima.getTime()));
    }
    
    private List<SumarizacaoDTO> sumarizar(Queue<RequestTimerFilter.RequestTimeDTO> log) {
        Map<String, SumarizacaoDTO> sumarizadoMap = new TreeMap<String, SumarizacaoDTO>();
        // 0 means no entry seen yet; an entry whose timestamp is 0 is treated the same way.
        long timestampMinimo = 0L;
        
        Iterator<RequestTimerFilter.RequestTimeDTO> it = log.iterator();
        
        while (it.hasNext()) {
            RequestTimerFilter.RequestTimeDTO requestDto = it.next();
            
            // The oldest timestamp is tracked over the whole queue, including entries later
            // dropped by the window filter.
            if (timestampMinimo == 0L) {
                timestampMinimo = requestDto.getTimestampMillis();
            }
            
            if (timestampMinimo > requestDto.getTimestampMillis()) {
                timestampMinimo = requestDto.getTimestampMillis();
            }
            
            // Both window bounds are inclusive; entries outside them are skipped after the oldest
            // timestamp is updated.
            if (requestDto.getTimestampMillis() < exibindoDe.getTime() || requestDto.getTimestampMillis() > exibindoAte.getTime()) {
                continue;
            }
            
            SumarizacaoDTO sumarizacaoDto = sumarizadoMap.get(requestDto.getUrl());
            
            if (sumarizacaoDto == null) {
                // The first request for a URL starts its summary with a count of 1 and its own
                // duration.
                sumarizacaoDto = new SumarizacaoDTO(requestDto.getUrl(), requestDto.getDurationMillis(), 1L);
                sumarizadoMap.put(requestDto.getUrl(), sumarizacaoDto);
            } else {                
                sumarizacaoDto.setTotalDurationMillis(sumarizacaoDto.getTotalDurationMillis() + requestDto.getDurationMillis());
                sumarizacaoDto.setNumRequests(sumarizacaoDto.getNumRequests() + 1L);
            }
            
            // The mean is recalculated after every addition with integer division, e.g. 1000 ms
            // over 3 requests gives 333.
            sumarizacaoDto.atualizar();
        }
        
        // An empty queue leaves dataMinima unchanged.
        if (timestampMinimo != 0L) {
            dataMinima = new Date(timestampMinimo);
        }
        
        // The TreeMap's values come out in URL order.
        return new ArrayList<SumarizacaoDTO>(sumarizadoMap.values());
    }

    public List<SumarizacaoDTO> getSumarizacao() {
        if (!iniciado) {
            doIniciar();
        }
        
        return sumarizacao;
    }

    public List<SumarizacaoDTO> getSumarizacaoRest() {
        if (!iniciado) {
            doIniciar();
        }
        
        return sumarizacaoRest;
    }

    public Date getDataMinima() {
        return dataMinima;
    }

    public Date getExibindoDe() {
        return exibindoDe;
    }

    public Date getExibindoAte() {
        return exibindoAte;
    }

    public Integer getFiltroDePercentual() {
        return filtroDePercentual;
    }

    public Integer getFiltroAtePercentual() {
        return filtroAtePercentual;
    }

    public boolean isIniciado() {
        return iniciado;
    }

    public void setSumarizacao(List<SumarizacaoDTO> sumarizacao) {
        this.sumarizacao = sumarizacao;
    }

    public void setSumarizacaoRest(List<SumarizacaoDTO> sumarizacaoRest) {
        this.sumarizacaoRest = sumarizacaoRest;
    }

    public void setDataMinima(Date dataMinima) {
        this.dataMinima = dataMinima;
    }

    public void setExibindoDe(Date exibindoDe) {
        this.exibindoDe = exibindoDe;
    }

    public void setExibindoAte(Date exibindoAte) {
        this.exibindoAte = exibindoAte;
    }

    public void setFiltroDePercentual(Integer filtroDePercentual) {
        this.filtroDePercentual = filtroDePercentual;
    }

    public void setFiltroAtePercentual(Integer filtroAtePercentual) {
        this.filtroAtePercentual = filtroAtePercentual;
    }

    public void setIniciado(boolean iniciado) {
        this.iniciado = iniciado;
    }
    
    
    /**
     * Per-URL aggregate; equality and hash code depend only on url, so two summaries of the same
     * URL compare equal whatever their counts.
     */
    public static class SumarizacaoDTO {
        private String url;
        private long totalDurationMillis;
        private long numRequests;
        private long meanDurationMillis;

        public SumarizacaoDTO(String url, long totalDurationMillis, long numRequests) {
            super();
            this.url = url;
            this.totalDurationMillis = totalDurationMillis;
            this.numRequests = numRequests;
        }
        
        /**
         * Shortens long URLs to the last n characters prefixed with "..."; e.g. a 30-character URL
         * with n 10 gives "..." plus its final 10 characters, and a URL of n characters or fewer
         * is returned unchanged.
         */
        public String getUrl(int n) {
            if (url.length() > n) {
                return "..." + url.substring(url.length() - n, url.length());
            }
            
            return url;
        }

        @Override
        public int hashCode() {
            return url.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return this.url.equals(((SumarizacaoDTO)obj).getUrl());
        }
        
        public void atualizar() {
            // numRequests must be positive or the long division throws ArithmeticException.
            this.meanDurationMillis = this.totalDurationMillis / this.numRequests;
        }
        
        public String getUrl() {
            return url;
        }

        public long getTotalDurationMillis() {
            return totalDurationMillis;
        }

        public long getNumRequests() {
            return numRequests;
        }

        public long getMeanDurationMillis() {
            return meanDurationMillis;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setTotalDurationMillis(long totalDurationMillis) {
            this.totalDurationMillis = totalDurationMillis;
        }

        public void setNumRequests(long numRequests) {
            this.numRequests = numRequests;
        }

        public void setMeanDurationMillis(long meanDurationMillis) {
            this.meanDurationMillis = meanDurationMillis;
        }
    }
}
