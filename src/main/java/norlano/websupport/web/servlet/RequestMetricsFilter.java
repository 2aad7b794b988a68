/*
 * Times each servlet request with Micrometer under http.servlet.requests, tagged by
 * RequestMetricsTagsProvider. The response is wrapped so its status can be read when the tags are
 * built. The timer sample is stored as a request attribute, so later runs of the filter for the
 * same request reuse it instead of starting a new one.
 */
package norlano.websupport.web.servlet;

import norlano.websupport.metrics.MeterRegistryHolder;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.util.NestedServletException;

public class RequestMetricsFilter extends OncePerRequestFilter {
	/**
	 * The attribute key is the class name, so every instance of the filter shares it.
	 */
	private final String TIMER_ATTRIBUTE = RequestMetricsFilter.class.getName();

	private final MeterRegistry registry;
	private final RequestMetricsTagsProvider tagsProvider;
	private final String metricName;

	/**
	 * The registry is taken from MeterRegistryHolder when the filter is constructed, so it must be
	 * available by then.
	 */
	public RequestMetricsFilter() {
		registry = MeterRegistryHolder.get();
		tagsProvider = new RequestMetricsTagsProvider();
		metricName = "http.servlet.requests";
	}

	@Override
	protected boolean shouldNotFilterAsyncDispatch() {
		return false;
	}

	@Override
	protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response, final FilterChain filterChain) throws ServletException, IOException {
		RequestMetricsServletResponse wrapper = new RequestMetricsServletResponse(response);
		filterAndRecordMetrics(request, wrapper, filterChain);
	}

	private void filterAndRecordMetrics(final HttpServletRequest request, final RequestMetricsServletResponse response, final FilterChain filterChain) throws IOException, ServletException {
		Timer.Sample timerSample = (Timer.Sample) request.getAttribute(TIMER_ATTRIBUTE);
		if (timerSample == null) {// httpRequest can be wrapped...
			timerSample = Timer.start(registry);
			request.setAttribute(TIMER_ATTRIBUTE, timerSample);
		}

		try {
			filterChain.doFilter(request, response);

			// An exception handled by DispatcherServlet does not propagate, so it is read from
			// this request attribute to still appear in the tags.
			Throwable exception = (Throwable) request.getAttribute(DispatcherServlet.EXCEPTION_ATTRIBUTE);
			record(timerSample, response, request, exception);
		} catch (NestedServletException ex) {
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
			record(timerSample, response, request, ex.getCause());
			throw ex;
		} catch (IOException | ServletException | RuntimeException ex) {
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
			record(timerSample, response, request, ex);
			throw ex;
		}
	}

	private void record(final Timer.Sample timerSample, final RequestMetricsServletResponse response, final HttpServletRequest request, final Throwable exception) {
		// Micrometer returns the already registered timer when the same name and tags are
		// registered again.
		Timer timer = Timer.builder(metricName).tags(tagsProvider.getTags(request, response, exception)).register(registry);

		timerSample.stop(timer);
	}
}
