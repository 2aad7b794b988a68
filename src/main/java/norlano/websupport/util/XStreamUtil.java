package norlano.websupport.util;

import com.thoughtworks.xstream.XStream;

/**
 * Configuração do XStream.
 */
public class XStreamUtil {

	/**
	 * Cria um XStream com as anotações das classes processadas e essas classes permitidas pela
	 * segurança do XStream.
	 */
	public static XStream inicializaXStream(Class<?>... classes) {
		XStream xstream = new XStream();
		xstream.processAnnotations(classes);
		xstream.allowTypes(classes);
		return xstream;
	}
}
