/*
 * Runs an action and forces the persistence session to synchronize straight after, so a
 * foreign-key violation raised by pending SQL surfaces inside this method. doCatch turns
 * exceptions whose root cause mentions an integrity or REFERENCE constraint conflict into a
 * BusinessException with a user-facing message, and rethrows everything else through
 * ExceptionHelper.
 */
package norlano.websupport.entity;

import norlano.websupport.SpringContext;
import norlano.websupport.exception.BusinessException;
import norlano.websupport.exception.ExceptionHelper;

import javax.persistence.PersistenceException;

import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataIntegrityViolationException;

/**
 * Utilitário para converter violações de Foreign Key em Business Exception.
 */
public class FKViolationTemplate {

	protected static final Logger log = LoggerFactory.getLogger(FKViolationTemplate.class);
	
	public static void run(final Runnable r) {
		try {
			r.run();
			SpringContext.get(PersistenceContext.class).sincronizarSessao(); //necessário para pegar o erro aqui e não mais tarde
		}
		catch (DataIntegrityViolationException integrityViolation) {
			doCatch(integrityViolation);
		}
		catch (ConstraintViolationException constraintViolation) {
			doCatch(constraintViolation);
		}
		catch (PersistenceException persistenceException) {
			doCatch(persistenceException);
		}
        catch(Exception exception) { 
        	doCatch(exception);
		}
	}
	
	private static void doCatch(Exception e) {
		if (ExceptionHelper.getCausaRaiz(e).toString().contains("integrity constraint violation") ||
			ExceptionHelper.getCausaRaiz(e).toString().contains("DELETE statement conflicted with the REFERENCE constraint")) {
			log.warn("Violação de FK", e);
			
			throw new BusinessException("Não é possível executar a operação pois existem informações associadas.");
		}
		else {
			ExceptionHelper.rethrow(e);
		}
	}

}
