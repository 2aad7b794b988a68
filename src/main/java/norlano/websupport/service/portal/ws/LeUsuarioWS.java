/*
 * Fetches the list of users from the corporate REST service, whose base URL is taken from
 * "app.restCorporativo". The response is wrapped in a "retorno" root, and XStream then maps the
 * "usuario" elements into ListarRetornoDTO.usuarios as ColaboradorDTO objects.
 */
package norlano.websupport.service.portal.ws;

import norlano.websupport.Configuracao;
import norlano.websupport.SpringContext;
import norlano.websupport.util.RestUtil;
import norlano.websupport.util.XStreamUtil;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

public class LeUsuarioWS
{
	private static String getContext()
	{
		Configuracao config = SpringContext.get(Configuracao.class);

		// Reads the configuration on each call.
		return config.get("app.restCorporativo") + "/usuarios/retornaUsuario/";
	}

	public static List<ColaboradorDTO> retornaUsuarios()
	{
		RestUtil.RetornoXml xml = RestUtil.getXml(getContext());

		XStream xstream = XStreamUtil.inicializaXStream(ListarRetornoDTO.class, ColaboradorDTO.class);

		// Envolve o conteúdo retornado em um elemento raiz <retorno>
		String retornoXml = xml.getXmlString().replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><retorno>");

		// Closes the "retorno" root that was opened after the declaration.
		ListarRetornoDTO retorno = (ListarRetornoDTO) xstream.fromXML(retornoXml + "</retorno>");

		return retorno.getUsuarios();
	}

	/**
	 * Exists only as the XStream target for the wrapped user list.
	 */
	@XStreamAlias("retorno")
	private static class ListarRetornoDTO
	{
		private List<ColaboradorDTO> usuarios;

		public List<ColaboradorDTO> getUsuarios()
		{
			return usuarios;
		}

		public void setUsuarios(List<ColaboradorDTO> usuarios)
		{
			this.usuarios = usuarios;
		}
	}
}
