package norlano.websupport.service.corporativo;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/** Local de trabalho retornado pelo serviço do RH: cada elemento <localTrabalho> de <conteudo>. */
@XStreamAlias("localTrabalho")
class LocalTrabalhoDTO implements Serializable {

	private String codigo;
	private String descricao;

	public LocalDeTrabalho converterParaLocalTrabalho() {
		LocalDeTrabalho local = new LocalDeTrabalho();
		local.setCodigo(codigo);
		local.setDescricao(descricao);
		return local;
	}

}
