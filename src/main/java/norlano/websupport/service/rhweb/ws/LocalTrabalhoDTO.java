package norlano.websupport.service.rhweb.ws;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/** Local de trabalho retornado pelo serviço do RH: cada elemento <localTrabalho> da lista. */
@XStreamAlias("localTrabalho")
public class LocalTrabalhoDTO implements Serializable {

	private String codigo;
	private String descricao;

	public String getCodigo() {
		return codigo;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

}
