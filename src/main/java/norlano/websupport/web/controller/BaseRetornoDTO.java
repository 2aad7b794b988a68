package norlano.websupport.web.controller;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Retorno padrão das chamadas REST, serializado com a raiz "retorno". Sem descricaoErro o retorno
 * é de sucesso; informar a descrição do erro marca sucesso como falso.
 */
@XStreamAlias("retorno")
public class BaseRetornoDTO {

	private Boolean sucesso = Boolean.TRUE;

	private String descricaoErro;

	public Boolean getSucesso() {
		return sucesso;
	}

	public String getDescricaoErro() {
		return descricaoErro;
	}

	public void setDescricaoErro(String descricaoErro) {
		this.descricaoErro = descricaoErro;
		this.sucesso = descricaoErro == null;
	}

}
