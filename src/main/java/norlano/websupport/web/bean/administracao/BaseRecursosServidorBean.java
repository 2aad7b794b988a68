/*
 * Takes a snapshot of JVM heap usage, the usage of memory pools whose names contain "Perm", and
 * Hibernate session statistics for a server resources page. iniciar must run before the getters
 * return meaningful values; it converts byte counts to whole megabytes, derives two usage
 * percentages and wraps the heap percentage in a single-series PrimeFaces chart model.
 */
package norlano.websupport.web.bean.administracao;

import norlano.websupport.web.bean.BaseBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.util.Iterator;

import javax.inject.Inject;

import org.hibernate.SessionFactory;
import org.primefaces.model.chart.CartesianChartModel;
import org.primefaces.model.chart.ChartSeries;

public class BaseRecursosServidorBean extends BaseBean {

    /**
     * 1024 * 1024 = 1,048,576 bytes per megabyte.
     */
    private static final long MEGABYTE = 1024L * 1024L;
    @Inject
    private SessionFactory sessionFactory;
    private long freeMem;
    private long allocMem;
    private long maxMem;
    private long usedPerm;
    private long maxPerm;
    private Integer memProgress;
    private Integer permProgress;
    private CartesianChartModel categoryModel;
    private long activeSessions;
    private long transactionCount;

    /**
     * Integer division truncates, e.g. 1,572,864 bytes gives 1.
     */
    public static long toMB(long bytes) {
        return bytes / MEGABYTE;
    }

    public void iniciar() {
        Runtime r = Runtime.getRuntime();
        // freeMemory and totalMemory describe the heap currently allocated, while maxMemory is the
        // most the JVM will attempt to use.
        freeMem = toMB(r.freeMemory());
        allocMem = toMB(r.totalMemory());
        maxMem = toMB(r.maxMemory());

        Iterator<MemoryPoolMXBean> iter = ManagementFactory.getMemoryPoolMXBeans().iterator();

        while (iter.hasNext()) {
            MemoryPoolMXBean item = iter.next();

            // Only pools whose name contains "Perm" are read; when several match, the last one
            // wins, and when none match both values stay 0.
            if (item.getName().contains("Perm")) {
                usedPerm = toMB(item.getUsage().getUsed());
                maxPerm = toMB(item.getUsage().getMax());
            }
        }

        // Heap in use is allocated minus free, as a share of the maximum; e.g. 512 MB allocated,
        // 128 MB free and 1024 MB max gives 384/1024 = 37.5, truncated to 37.
        memProgress = (int) (100.0 * (allocMem - freeMem) / maxMem);
        // With no matching pool both values are 0, 0.0/0 is NaN and the int cast turns it into 0.
        permProgress = (int) (100.0 * usedPerm / maxPerm);

        // A new model is built on every call, holding one series with one unlabelled point, the
        // heap percentage.
        categoryModel = new CartesianChartModel();
        ChartSeries memSerie = new ChartSeries("");
        memSerie.set("", memProgress);
        categoryModel.addSeries(memSerie);

        // Hibernate's counters are cumulative, so opened minus closed gives the sessions open at
        // this moment.
        activeSessions = sessionFactory.getStatistics().getSessionOpenCount() - sessionFactory.getStatistics().getSessionCloseCount();
        // Also a cumulative count since the statistics started, not a rate.
        transactionCount = sessionFactory.getStatistics().getTransactionCount();
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public long getFreeMem() {
        return freeMem;
    }

    public long getAllocMem() {
        return allocMem;
    }

    public long getMaxMem() {
        return maxMem;
    }

    public long getUsedPerm() {
        return usedPerm;
    }

    public long getMaxPerm() {
        return maxPerm;
    }

    public Integer getMemProgress() {
        return memProgress;
    }

    public Integer getPermProgress() {
        return permProgress;
    }

    public CartesianChartModel getCategoryModel() {
        return categoryModel;
    }

    public long getActiveSessions() {
        return activeSessions;
    }

    public long getTransactionCount() {
        return transactionCount;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public void setFreeMem(long freeMem) {
        this.freeMem = freeMem;
    }

    public void setAllocMem(long allocMem) {
        this.allocMem = allocMem;
    }

    public void setMaxMem(long maxMem) {
        this.maxMem = maxMem;
    }

    public void setUsedPerm(long usedPerm) {
        this.usedPerm = usedPerm;
    }

    public void setMaxPerm(long maxPerm) {
        this.maxPerm = maxPerm;
    }

    public void setMemProgress(Integer memProgress) {
        this.memProgress = memProgress;
    }

    public void setPermProgress(Integer permProgress) {
        this.permProgress = permProgress;
    }

    public void setCategoryModel(CartesianChartModel categoryModel) {
        this.categoryModel = categoryModel;
    }

    public void setActiveSessions(long activeSessions) {
        this.activeSessions = activeSessions;
    }

    public void setTransactionCount(long transactionCount) {
        this.transactionCount = transactionCount;
    }        
}
