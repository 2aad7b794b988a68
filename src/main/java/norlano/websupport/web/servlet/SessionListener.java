/*
 * Keeps every live HTTP session in one static synchronized set, adding each session when the
 * container creates it and removing it when the session is destroyed.
 */
package norlano.websupport.web.servlet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionListener implements HttpSessionListener {
	private static Set<HttpSession> sessions = null;

	static {
		sessions = Collections.synchronizedSet(new HashSet<>());
	}

	public void sessionCreated(HttpSessionEvent evt) {
		sessions.add(evt.getSession());
	}

	public void sessionDestroyed(HttpSessionEvent evt) {
		sessions.remove(evt.getSession());
	}

	/**
	 * Returns the live set itself, not a copy; code that iterates it must synchronize on the set.
	 */
	public static Set<HttpSession> getSessions() {
		return sessions;
	}

}
