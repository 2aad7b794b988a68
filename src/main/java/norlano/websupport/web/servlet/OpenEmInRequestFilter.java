/*
 * Opens the JPA EntityManager for each request through Spring's OpenEntityManagerInViewFilter,
 * except for JSF resource URIs, which go straight down the chain without one.
 */
package norlano.websupport.web.servlet;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.orm.jpa.support.OpenEntityManagerInViewFilter;

public class OpenEmInRequestFilter extends OpenEntityManagerInViewFilter {
	
	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
		String uri = request.getRequestURI();
		
		// Recursos do JSF (javax.faces.resource) passam direto, sem abrir o EntityManager
		if (uri != null  &&  uri.toLowerCase().contains("javax.faces.resource")) {
			filterChain.doFilter(request, response);
			return;
		}
		
		// The superclass binds the EntityManager to the thread around the chain and closes it
		// afterwards.
		super.doFilterInternal(request, response, filterChain);
	}
	
}
