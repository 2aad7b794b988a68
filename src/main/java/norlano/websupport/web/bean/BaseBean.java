/*
 * Base class for JSF view beans that gathers shared helpers. It reaches the Hibernate session
 * through the injected EntityManager, and it searches the component tree by full client id, which
 * the form, list, table, tab and disable helpers all use. It also sends PrimeFaces ajax commands
 * through RequestContext, queues FacesMessages and wraps the current servlet request. `executeJS`,
 * `scrollTo` and `addCallbackParam` throw outside an ajax request. `update`, `limparInfo` and
 * `addInfo` skip the ajax update there but still queue their message.
 */
package norlano.websupport.web.bean;

import norlano.websupport.Configuracao;
import norlano.websupport.web.controller.RequestParams;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.component.EditableValueHolder;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletRequest;

import org.hibernate.Session;
import org.primefaces.component.datalist.DataList;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.component.tabview.Tab;
import org.primefaces.component.tabview.TabView;
import org.primefaces.context.RequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

public class BaseBean implements Serializable {

  /** Logger */
  protected final Logger log = LoggerFactory.getLogger(getClass());

  /**
   * Injected for the "PU" persistence unit; it is transient, so it is not written when the bean is
   * serialized, and `getSession` refuses to run while it is null.
   */
  @PersistenceContext(unitName = "PU")
  private transient EntityManager em;

  @Inject
  protected transient Configuracao configuracao;

  /**
   * Unwraps the JPA EntityManager into the Hibernate Session it delegates to; fails fast with
   * IllegalStateException when no EntityManager was injected.
   */
  private Session getSession() {
    if (em == null)
      throw new IllegalStateException("entityManager está nulo");
    return ((Session) em.getDelegate());
  }

  public void limparSessao() {
    getSession().clear();
  }

  public void desligarEntidade(Object entidade) {
    getSession().evict(entidade);
  }

  /**
   * Acts on the shared second-level cache region for the entity type, not on this session's
   * first-level cache, so every cached instance of that type is dropped.
   */
  public void desligarTodasEntidades(Class<?> tipoEntidade) {
    getSession().getSessionFactory().getCache().evictEntityRegion(tipoEntidade);
  }

  public static UIComponent obterComponente(String componenteId) {
    return obterComponente(FacesContext.getCurrentInstance().getViewRoot(), componenteId);
  }

  /**
   * Pre-order depth-first search that compares the full client id (for example "form:tabela"), not
   * the short id, and returns the first match or null when nothing matches.
   */
  public static UIComponent obterComponente(UIComponent componentePai, String componenteId) {
    if (componentePai == null)
      return null;

    if (componentePai.getClientId() != null && componentePai.getClientId().equals(componenteId))
      return componentePai;

    for (UIComponent uic : componentePai.getChildren()) {
      UIComponent c = obterComponente(uic, componenteId);
      if (c != null)
        return c;
    }
    return null;
  }

  public static void limparForm(String componenteId) {
    limparForm(FacesContext.getCurrentInstance().getViewRoot(), componenteId);
  }

  /**
   * Keeps walking siblings after a match, so every subtree whose root has the given client id gets
   * reset, not only the first.
   */
  public static void limparForm(UIComponent componentePai, String componenteId) {
    if (componentePai == null)
      return;

    if (componentePai.getClientId() != null && componentePai.getClientId().equals(componenteId))
      limparForm(componentePai);
    else {
      for (UIComponent uic : componentePai.getChildren())
        limparForm(uic, componenteId);
    }
  }

  /**
   * Clears submitted and local values so each input shows the model value again; the recursion
   * reaches every descendant of the component.
   */
  public static void limparForm(UIComponent componente) {
    if (componente instanceof EditableValueHolder) {
      EditableValueHolder evh = (EditableValueHolder) componente;
      evh.resetValue();
    }
    for (UIComponent uic : componente.getChildren()) {
      if (uic instanceof EditableValueHolder) {
        EditableValueHolder evh = (EditableValueHolder) uic;
        evh.resetValue();
      }
      limparForm(uic);
    }
  }

  /**
   * The component found must be a DataList, otherwise the cast throws; the reset sends it back to
   * the first row, drops its cached value and removes any sortBy expression.
   */
  public void resetList(String id) {

    DataList list = (DataList) obterComponente(id);

    if (list != null) {
      list.setFirst(0);
      list.setValue(null);
      list.setValueExpression("sortBy", null);
    }
  }

  public void resetTable(String id) {

    DataTable table = (DataTable) obterComponente(id);

    if (table != null) {
      table.reset();
      table.setValueExpression("sortBy", null);
    }
  }
  
  /**
   * The index counts only rendered Tab children, so a hidden tab does not shift it, and matching
   * uses `contains`. Example: tabs a, b (not rendered) and c; idTab "c" gives active index 1, and
   * the first match wins.
   */
  public void definirAbaAtiva(String idTabView, String idTab) {

    TabView tabView = (TabView) obterComponente(idTabView);
    List<UIComponent> children = tabView.getChildren();
    int index = -1;
    for (UIComponent child : children) {
      if (child instanceof Tab && ((Tab) child).isRendered()) {
        index++;

        Tab tab = (Tab) child;
        if (tab.getId() != null && tab.getId().contains(idTab)) {
          tabView.setActiveIndex(index);
          break;
        }
      }
    }
  }

  public void desbloquear(String componenteId) {
    desbloquear(obterComponente(componenteId));
  }

  public void desbloquear(UIComponent componentePai) {
    setBloqueado(componentePai, false);
  }

  public void bloquear(String componenteId) {
    bloquear(obterComponente(componenteId));
  }

  public void bloquear(UIComponent componentePai) {
    setBloqueado(componentePai, true);
  }

  /**
   * Finds `setDisabled(boolean)` by reflection so any component class that has it is handled;
   * components without it are skipped but their children are still visited. Invocation errors are
   * rethrown as RuntimeException.
   */
  private void setBloqueado(UIComponent componentePai, boolean valor) {

    if (componentePai == null)
      return;

    Method m = ReflectionUtils.findMethod(componentePai.getClass(), "setDisabled", new Class<?>[] {
      boolean.class
    });

    try {
      if (m != null)
        m.invoke(componentePai, valor);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    for (UIComponent uic : componentePai.getChildren()) {
      setBloqueado(uic, valor);
    }
  }

  protected RequestContext getRequestContext() {

    RequestContext rContext = RequestContext.getCurrentInstance();
    if (rContext == null)
      throw new IllegalStateException("Método não disponível fora do contexto ajax.");

    return rContext;
  }

  protected void addCallbackParam(String nomeDaVariavel, Object valor) {
    getRequestContext().addCallbackParam(nomeDaVariavel, valor);
  }

  protected void executeJS(String javascript) {
    getRequestContext().execute(javascript);
  }

  protected void scrollTo(String componente) {
    getRequestContext().scrollTo(componente);
  }

  /**
   * Silently does nothing outside an ajax request, unlike the helpers that go through
   * `getRequestContext`.
   */
  protected void update(String id) {

    RequestContext rContext = RequestContext.getCurrentInstance();
    if (rContext != null)
      rContext.update(id);
  }

  protected void limparInfo() {

    RequestContext rContext = RequestContext.getCurrentInstance();
    if (rContext != null)
      rContext.update("limparMsgInfo");
  }

  /**
   * Queues a global message (null client id) with the text as both summary and detail, and asks
   * ajax to re-render the "msgInfo" region.
   */
  protected void addInfo(String msg) {

    RequestContext rContext = RequestContext.getCurrentInstance();
    if (rContext != null)
      rContext.update("msgInfo");

    FacesContext fContext = FacesContext.getCurrentInstance();
    fContext.addMessage(null, new FacesMessage(msg, msg));
  }

  protected void addInfo(String idComponente, String msg) {

    FacesContext fContext = FacesContext.getCurrentInstance();
    fContext.addMessage(idComponente, new FacesMessage(msg, msg));
  }

  protected void addError(String msg) {

    RequestContext rContext = RequestContext.getCurrentInstance();
    if (rContext != null)
      rContext.update("msgError");

    FacesContext fContext = FacesContext.getCurrentInstance();
    fContext.addMessage(null, new FacesMessage(FacesMessage.SEVERITY_ERROR, msg, msg));
  }

  protected void addError(String idComponente, String msg) {
    addError(idComponente, msg, false);
  }

  /**
   * With `foco` set, focuses the DOM element whose id equals the client id; that goes through
   * `executeJS`, so it throws outside an ajax request.
   */
  protected void addError(String idComponente, String msg, boolean foco) {
    FacesContext fContext = FacesContext.getCurrentInstance();
    fContext.addMessage(idComponente, new FacesMessage(FacesMessage.SEVERITY_ERROR, msg, msg));
    if (foco)
      executeJS("document.getElementById('" + idComponente + "').focus()");
  }

  /**
   * Builds a new RequestParams around the current servlet request on each call; nothing is cached.
   */
  protected RequestParams getRequestParams() {
    HttpServletRequest req = (HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
    RequestParams rp = new RequestParams();
    rp.setRequest(req);
    return rp;
  }
}
