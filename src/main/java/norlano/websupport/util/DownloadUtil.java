package norlano.websupport.util;

import java.io.IOException;
import java.io.OutputStream;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

/**
 * Envio de arquivos para download pelo navegador.
 */
public class DownloadUtil {

	/**
	 * Responde à requisição JSF atual com o conteúdo como anexo de nome nomeArquivo, e encerra a
	 * resposta.
	 */
	public static void forcarDownloadJSF(byte[] conteudo, String nomeArquivo) throws IOException {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		ExternalContext externalContext = facesContext.getExternalContext();

		externalContext.responseReset();
		externalContext.setResponseContentType("application/octet-stream");
		externalContext.setResponseContentLength(conteudo.length);
		externalContext.setResponseHeader("Content-Disposition", "attachment; filename=\"" + nomeArquivo + "\"");

		OutputStream out = externalContext.getResponseOutputStream();
		out.write(conteudo);
		out.flush();

		facesContext.responseComplete();
	}
}
