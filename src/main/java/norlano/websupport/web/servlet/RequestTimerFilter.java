/*
 * Times every request except those whose URI contains javax.faces.resource, logs the elapsed
 * milliseconds with the URI, and keeps per-request records in two shared static queues. URIs
 * containing /rest/ go to one queue and all others to the other. Recording begins only once more
 * than 10 seconds have passed since the first timed request, which is held in logBegin.
 */
package norlano.websupport.web.servlet;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log para todas as requests e timer de cada uma
 */
public class RequestTimerFilter implements Filter {

	private static final Logger log = LoggerFactory.getLogger(RequestTimerFilter.class);
	private static final byte SPACE = (byte)32;

	/**
	 * Unbounded concurrent queues shared by all threads, with the oldest entries at the head; the
	 * filter trims them itself once they grow past 250000 entries.
	 */
	public static final ConcurrentLinkedQueue<RequestTimeDTO> requestTimeLog = new ConcurrentLinkedQueue<RequestTimeDTO>();
	public static final ConcurrentLinkedQueue<RequestTimeDTO> requestTimeRestLog = new ConcurrentLinkedQueue<RequestTimeDTO>();

	/**
	 * Start time of the first timed request; zero means no request has been timed yet.
	 */
	public static long logBegin;

	public void destroy() { }

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;

		String uri = request.getRequestURI();
		request.getQueryString();

		if (uri != null && uri.toLowerCase().contains("javax.faces.resource")) {
			//Não efetua o log de recursos CSS, JS, imagens, etc
			chain.doFilter(request, res);
			return;
		}

		long start = System.currentTimeMillis();
		if (logBegin == 0)

		{
			logBegin = start;
		}

		try {
			chain.doFilter(req, res);
		} finally {
			// This check runs after the chain has finished, so a request with no URI is still
			// served but is neither logged nor recorded.
			if (uri == null) {
				return;
			}

			// Drops the ;jsessionid= suffix so the same path logs and records under one URI
			// whether or not the session id is in the URL.
			int pos = uri.indexOf(";jsessionid=");
			if (pos > 0) {
				uri = uri.substring(0, pos);
			}

			long stop = System.currentTimeMillis();
			String duration = Long.toString(stop - start);
			//Preencher com espaço em branco para ficar 5 caracteres o tempo
			if (duration.length() < 5) {
				byte[] spaces = new byte[5 - duration.length()];
				Arrays.fill(spaces, SPACE);
				duration = new String(spaces) + duration;
			}

			log.info(duration + " ms " + uri);

			// Requests that start within the first 10 seconds after logBegin are logged but not
			// queued.
			if (start - logBegin > 10000) {
				ConcurrentLinkedQueue<RequestTimeDTO> requestTimeRef = uri.contains("/rest/") ? requestTimeRestLog: requestTimeLog;
				RequestTimeDTO dto = new RequestTimeDTO(uri, start, stop - start);
				requestTimeRef.add(dto);
				// When the queue passes 250000 entries, the 50 oldest are removed, so its size
				// stays just above that limit.
				if (requestTimeRef.size() > 250000)
				{
					for (int i = 0; i<50;i++)
					{
						requestTimeRef.poll();
					}
				}
			}

		}

	}

	public void init(FilterConfig filterConfig) throws ServletException { }

	public static class RequestTimeDTO
	{
		private String url;
		private long timestampMillis;
		private long durationMillis;

		public RequestTimeDTO(String url, long timestampMillis, long durationMillis) {
			this.url = url;
			this.timestampMillis = timestampMillis;
			this.durationMillis = durationMillis;
		}

		public long getTimestampMillis() {
			return timestampMillis;
		}

		public long getDurationMillis() {
			return durationMillis;
		}

		public String getUrl() {
			return url;
		}
	}

}
