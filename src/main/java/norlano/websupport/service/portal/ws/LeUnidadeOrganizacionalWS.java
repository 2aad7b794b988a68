/*
 * Fetches the list of organizational units from the corporate REST service, whose base URL comes
 * from the "app.restCorporativo" setting. The service returns bare "orgao" elements after the XML
 * declaration. The code wraps them in a "retorno" root so that XStream can map them into
 * ListarRetornoDTO.orgaos.
 */
package norlano.websupport.service.portal.ws;

import norlano.websupport.Configuracao;
import norlano.websupport.SpringContext;
import norlano.websupport.util.RestUtil;
import norlano.websupport.util.XStreamUtil;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

public class LeUnidadeOrganizacionalWS
{
	private static String getContext()
	{
		Configuracao config = SpringContext.get(Configuracao.class);
		// Reads the configuration on each call, so a changed setting takes effect on the next
		// request.
		return config.get("app.restCorporativo") + "/orgaos/retornaOrgao/";
	}

	public static List<UnidadeOrganizacionalDTO> retornaUnidadesOrganizacionais()
	{
		RestUtil.RetornoXml xml = RestUtil.getXml(getContext());

		XStream xstream = XStreamUtil.inicializaXStream(ListarRetornoDTO.class, UnidadeOrganizacionalDTO.class);

		// Envolve o conteúdo retornado em um elemento raiz <retorno>
		String retornoXml = xml.getXmlString().replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><retorno>");

		// The closing tag matches the "<retorno>" inserted right after the XML declaration.
		ListarRetornoDTO retorno = (ListarRetornoDTO) xstream.fromXML(retornoXml + "</retorno>");

		return retorno.getOrgaos();
	}

	/**
	 * Exists only as the XStream target for the wrapped response.
	 */
	@XStreamAlias("retorno")
	private static class ListarRetornoDTO
	{
		private List<UnidadeOrganizacionalDTO> orgaos;

		public List<UnidadeOrganizacionalDTO> getOrgaos()
		{
			return orgaos;
		}

		public void setOrgaos(List<UnidadeOrganizacionalDTO> orgaos)
		{
			this.orgaos = orgaos;
		}
	}
}
