/*
 * Builds the four tags (HTTP method, URI, exception and response status) that RequestMetricsFilter
 * attaches to each request timer.
 */
package norlano.websupport.web.servlet;

import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;

import javax.servlet.http.HttpServletRequest;

public class RequestMetricsTagsProvider {

	public Iterable<Tag> getTags(final HttpServletRequest request, final RequestMetricsServletResponse response, final Throwable exception) {
		return Tags.of(RequestMetricsTags.method(request), RequestMetricsTags.uri(request, response), RequestMetricsTags.exception(exception), RequestMetricsTags.status(response));
	}

}
