/*
 * Holds one process-wide Prometheus meter registry, built with default settings when the class
 * loads and shared through get().
 */
package norlano.websupport.metrics;

import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

public class MeterRegistryHolder {

    private static PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);

    public static PrometheusMeterRegistry get() {
        return registry;
    }
}
