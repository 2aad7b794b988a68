/*
 * Runs a subclass's doExecute inside a PersistenceContextTemplate and turns any exception it
 * throws into a logged failure with a tracking code. The work runs on the instance SpringContext
 * returns for the concrete class, while getSession gives subclasses Hibernate access through the
 * injected EntityManager.
 */
package norlano.websupport.task;

import norlano.websupport.Configuracao;
import norlano.websupport.SpringContext;
import norlano.websupport.entity.jpa.PersistenceContextTemplate;
import norlano.websupport.exception.ExceptionHelper;
import norlano.websupport.exception.TaskExecutionException;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.sql.DataSource;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTask implements Serializable {

  protected final Logger log = LoggerFactory.getLogger(getClass());

  @Inject
  protected DataSource dataSource;

  @PersistenceContext(unitName = "PU")
  private transient EntityManager em;

  @Inject
  protected transient Configuracao config;

  public Session getSession() {
    return (Session) em.getDelegate();
  }

  public void execute() {

    // The Runnable cannot assign a local variable, so the exception is carried out through this
    // holder and handled only after tpl.execute returns.
    final AtomicReference<Exception> ex = new AtomicReference<Exception>();

    PersistenceContextTemplate tpl = new PersistenceContextTemplate();

    tpl.execute(new Runnable() {
      public void run() {
        // Calls doExecute on the instance SpringContext yields for the runtime class, not on this
        // object.
        BaseTask thiz = SpringContext.get(BaseTask.this.getClass());
        try {
          thiz.doExecute();
        } catch (Exception e) {
          ex.set(e);
        }
      }
    });

    if (ex.get() != null) {
      Exception e = ex.get();
      String rastreamento = ExceptionHelper.gerarCodigoRastreamento();
      log.error("Falha inesperada (rastreamento " + rastreamento + ")", e);
      throw new TaskExecutionException("Falha inesperada (rastreamento " + rastreamento + ")");
    }
  }

  public abstract void doExecute();

}
