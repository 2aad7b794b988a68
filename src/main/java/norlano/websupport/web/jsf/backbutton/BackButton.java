/*
 * Serializable bean for one back-button entry: display texts, a target url, a hide flag, a
 * position index and a parameter list. BackButtonPhaseListener moves lists of these from the flash
 * into the view map.
 */
package norlano.websupport.web.jsf.backbutton;

import java.io.Serializable;
import java.util.List;

public class BackButton implements Serializable {
	private String titulo;
	private String descricaoLink;
	private String url;
	/**
	 * Boxed types keep null as a distinct unset value for the flag and the index.
	 */
	private Boolean esconder;
	private Integer index;
	private List<Object> params;
	
	public String getTitulo() {
		return titulo;
	}

	public String getDescricaoLink() {
		return descricaoLink;
	}

	public String getUrl() {
		return url;
	}

	public Boolean getEsconder() {
		return esconder;
	}

	public Integer getIndex() {
		return index;
	}
	
	public List<Object> getParams() {
		return params;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public void setDescricaoLink(String descricaoLink) {
		this.descricaoLink = descricaoLink;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setEsconder(Boolean esconder) {
		this.esconder = esconder;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}
	
	public void setParams(List<Object> params) {
		this.params = params;
	}
	
}
