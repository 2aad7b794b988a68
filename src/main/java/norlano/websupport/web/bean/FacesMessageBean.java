/*
 * Filters the current request's global FacesMessages (those added with a null client id) by
 * severity for the view. Only messages not yet rendered are returned. `existeApenasInfo` is true
 * when at least one info and no error message exist; warning and fatal messages are ignored by
 * both checks.
 */
package norlano.websupport.web.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import org.springframework.stereotype.Component;

@Component
public class FacesMessageBean implements Serializable {

  public boolean existeApenasInfo() {
    return getGlobalInfoMessages().size() > 0 && getGlobalErrorMessages().size() == 0;
  }

  public boolean existeError() {
    return getGlobalErrorMessages().size() > 0;
  }

  public List<FacesMessage> getGlobalInfoMessages() {
    return getGlobalMessages(FacesMessage.SEVERITY_INFO);
  }

  public List<FacesMessage> getGlobalErrorMessages() {
    return getGlobalMessages(FacesMessage.SEVERITY_ERROR);
  }

  public List<FacesMessage> getGlobalMessages(FacesMessage.Severity severity) {

    List<FacesMessage> msgs = FacesContext.getCurrentInstance().getMessageList(null);
    List<FacesMessage> retorno = new ArrayList<FacesMessage>();

    if (msgs != null) {
      for (FacesMessage m : msgs)
        if (!m.isRendered() && m.getSeverity() != null && m.getSeverity().equals(severity))
          retorno.add(m);
    }

    return retorno;
  }
}
