package norlano.websupport.web.jsf;

import javax.faces.context.ExceptionHandler;
import javax.faces.context.ExceptionHandlerFactory;

/**
 * Tratamento centralizado de erros na camada web.
 * 
 */
public class ExceptionHandlerFactoryImpl extends ExceptionHandlerFactory {

	@Override
	public ExceptionHandler getExceptionHandler() {
		// Each call returns a new handler instance.
		return new ExceptionHandlerImpl();
	}

}
