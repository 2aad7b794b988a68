/*
 * Keeps a stack of the pages a user came from, so they can return to them after moving between
 * views. The stack is read from the view map under "BackButtonStack". Every redirect through this
 * bean writes the stack into the flash so that it carries over to the next request. Saving pushes
 * the current page and then redirects. Going back removes entries down to and including the chosen
 * one, puts its params in the flash under "BackButtonParams", and redirects to its URL.
 */
package norlano.websupport.web.bean.backbutton;

import norlano.websupport.web.jsf.backbutton.BackButton;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.context.Flash;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.primefaces.context.RequestContext;

@Named
public class BackButtonBean implements Serializable {
	
	/**
	 * This pushes the current page, with title, link text, query string, hide flag and params,
	 * before redirecting.
	 */
	public void saveAndRedirect(String titulo, String descricaoLink, String queryString, String targetUrl, boolean esconder, Object...params) {
		saveAndRedirect(true, titulo, descricaoLink, queryString, targetUrl, esconder, params);
	}
	
	/**
	 * This redirects without pushing anything, but still passes the existing stack forward through
	 * the flash.
	 */
	public void redirect(String targetUrl) {
		saveAndRedirect(false, null, null, null, targetUrl, null);
	}
	
	/**
	 * The pushed URL is the request URI plus queryString. The query string is joined with "?" or
	 * "&" depending on whether the URI already has a query part. If the top entry already holds
	 * that exact URL, nothing is pushed, which stops repeated saves of the same page from stacking
	 * up. The entry's index is its position in the list, which matches what goBackIndex expects.
	 */
	private void saveAndRedirect(boolean incluirPilha, String titulo, String descricaoLink, String queryString, String targetUrl, Boolean esconder, Object...params) {
		String url = ((HttpServletRequest)FacesContext.getCurrentInstance().getExternalContext().getRequest()).getRequestURI();
		
		List<BackButton> backButtonStack = (List<BackButton>) this.getViewMap().get("BackButtonStack");
		if (backButtonStack == null) backButtonStack = new ArrayList<>();
		
		if (incluirPilha == true) {
			if (queryString != null && !"".equals(queryString)) {
				url += (url.indexOf("?") == -1 ? "?" : "&") + queryString;
			}
			
			boolean adicionarUrl = true;
			if (backButtonStack.size() > 0) {
				BackButton ultimo = backButtonStack.get(backButtonStack.size()-1);
				if (ultimo.getUrl().equals(url)) {
					adicionarUrl = false;
				}
			}
			
			if (adicionarUrl) {
				BackButton dto = new BackButton();
				dto.setTitulo(titulo);
				dto.setDescricaoLink(descricaoLink);
				dto.setUrl(url);
				dto.setEsconder(esconder);
				dto.setParams(Arrays.asList(params));
				dto.setIndex(backButtonStack.size());
				
				backButtonStack.add(dto);
			}
		}
		
		this.getFlash().put("BackButtonStack", backButtonStack);
		
		try {
			FacesContext.getCurrentInstance().getExternalContext().redirect(targetUrl);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public List<BackButton> getBackButtonStack() {
		List<BackButton> backButtonStack = (List<BackButton>) this.getViewMap().get("BackButtonStack");
		// An empty stack is reported as null, so callers and views only need to check for null.
		return (backButtonStack == null || backButtonStack.isEmpty() ? null : backButtonStack);
	}
	
	/**
	 * Entries flagged esconder are left out, so this list's positions may differ from the entries'
	 * index values.
	 */
	public List<BackButton> getBackButtonStackVisivel() {
		List<BackButton> backButtonStack = getBackButtonStack();
		if (backButtonStack == null) return null;
		
		List<BackButton> backButtonStackVisivel = new ArrayList<>();
		for (BackButton backButton : backButtonStack) {
			if (Boolean.TRUE.equals(backButton.getEsconder())) continue;
			backButtonStackVisivel.add(backButton);
		}
		
		return (!backButtonStackVisivel.isEmpty() ? backButtonStackVisivel : null);
	}
	
	public BackButton getCurrentBackButton() {
		List<BackButton> backButtonStack = getBackButtonStack();
		if (backButtonStack == null) return null;
		
		return backButtonStack.get(backButtonStack.size()-1);
	}
	
	public void goBack() {
		goBack(-1, null);
	}
	
	public void goBackIndex(int index) {
		goBack(index, null);
	}
	
	public void goBackOrDefaultUrl(String defaultUrl) {
		goBack(-1, defaultUrl);
	}
	
	@SuppressWarnings("unchecked")
	private void goBack(int index, String defaultUrl) {
		List<BackButton> backButtonStack = getBackButtonStack();
		if (backButtonStack == null || backButtonStack.isEmpty()) {
			if (StringUtils.isEmpty(defaultUrl)) {
				addError("Não foi possível voltar para a tela anterior. Atualize a pagina atual usando a tecla <F5> do seu navegador");
				return;
			}
		} else {
			if (index == -1) index = backButtonStack.size()-1;
			
			if (index > backButtonStack.size()-1) {
				addError("Não foi possíel voltar para a tela desejada. Atualize a pagina atual usando a tecla <F5> do seu navegador");
				return;
			}
			
			BackButton backButton = backButtonStack.get(index);
			
			for (int i = backButtonStack.size()-1; i >= index; i--) {
				backButtonStack.remove(i);
			}
			
			this.getFlash().put("BackButtonStack", backButtonStack);
			this.getFlash().put("BackButtonParams", backButton.getParams());
			
			defaultUrl = backButton.getUrl();
		}
		
		try {
			FacesContext.getCurrentInstance().getExternalContext().redirect(defaultUrl);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The "msgError" component is updated only when a PrimeFaces request context exists. The
	 * message itself is always added to the faces context.
	 */
	private void addError(String msg) {
		RequestContext rContext = RequestContext.getCurrentInstance();
		if (rContext != null) {
			rContext.update("msgError");
		}
		FacesContext fContext = FacesContext.getCurrentInstance();
		fContext.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, msg, msg));
	}
	
	@SuppressWarnings("unchecked")
	public List<Object> getBackButtonParams() {
		// This list is read from the view map and is meant to hold the params of the entry that
		// goBack returned to. An empty list is reported as null.
		List<Object> backButtonParams = (List<Object>) this.getViewMap().get("BackButtonParams");
		return (backButtonParams == null || backButtonParams.isEmpty() ? null : backButtonParams);
	}
	
	private Map<String, Object> getViewMap() {
		return FacesContext.getCurrentInstance().getViewRoot().getViewMap();
	}
	
	private Flash getFlash() {
		return FacesContext.getCurrentInstance().getExternalContext().getFlash();
	}
}
