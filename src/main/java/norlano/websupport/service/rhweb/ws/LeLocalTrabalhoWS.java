/*
 * Fetches the list of work locations from a REST service as XML and turns it into DTOs. getContext
 * builds the URL from configuration, and retornaLocaisTrabalho does the fetch, restricts XStream,
 * wraps the reply in a root element and parses it. ListarRetornoDTO exists only as the parse
 * target for that wrapped root.
 */
package norlano.websupport.service.rhweb.ws;

import norlano.websupport.Configuracao;
import norlano.websupport.SpringContext;
import norlano.websupport.util.RestUtil;
import norlano.websupport.util.XStreamUtil;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

public class LeLocalTrabalhoWS {

	/**
	 * Builds the URL from the Spring-managed configuration on every call, keeping the trailing
	 * slash.
	 */
	private static String getContext() {
		Configuracao config = SpringContext.get(Configuracao.class);
		return config.get("app.restRhweb") + "/localTrabalho/pesquisar/";
	}

	public static List<LocalTrabalhoDTO> retornaLocaisTrabalho() {

		RestUtil.RetornoXml xml = RestUtil.getXml(getContext());

		XStream xstream = XStreamUtil.inicializaXStream(ListarRetornoDTO.class,
				LocalTrabalhoDTO.class);
		// Default security is applied first; then the two DTO classes and any type in the DTO
		// package are allowed for deserialization.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypes(new Class[] { ListarRetornoDTO.class,
				LocalTrabalhoDTO.class });
		xstream.allowTypesByWildcard(new String[] {
				LocalTrabalhoDTO.class.getPackage().getName() + ".*" });

		String retornoXml = xml.getXmlString();

		// wrap the returned list in a <retorno> root element
		retornoXml = retornoXml.replace(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><retorno>");

		// The closing tag is appended here to match the opening tag. The replace only matches that
		// exact declaration text, so a reply without it gets no opening <retorno>.
		ListarRetornoDTO retorno = (ListarRetornoDTO) xstream
				.fromXML(retornoXml + "</retorno>");

		return retorno.getLocais();

	}

	/**
	 * Maps the added <retorno> root element to this class.
	 */
	@XStreamAlias("retorno")
	private static class ListarRetornoDTO {

		private List<LocalTrabalhoDTO> locais;

		public List<LocalTrabalhoDTO> getLocais() {
			return locais;
		}

		public void setLocais(List<LocalTrabalhoDTO> locais) {
			this.locais = locais;
		}
	}
}
