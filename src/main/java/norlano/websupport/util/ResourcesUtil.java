package norlano.websupport.util;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * Textos das mensagens (resources) da aplicação.
 */
@Component
public class ResourcesUtil {

	@Autowired
	private MessageSource messageSource;

	/**
	 * O texto da chave no idioma atual, ou a própria chave se ela não existir.
	 */
	public String getProperty(String key) {
		return messageSource.getMessage(key, null, key, LocaleContextHolder.getLocale());
	}
}
