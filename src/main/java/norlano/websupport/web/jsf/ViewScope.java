package norlano.websupport.web.jsf;

import java.util.Map;

import javax.faces.context.FacesContext;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.Scope;

/**
 * Escopo "view" do Spring, usado pelo estereótipo
 * {@link norlano.websupport.web.bean.Bean}: os beans ficam no mapa da view
 * atual do JSF.
 */
public class ViewScope implements Scope {

	@Override
	public Object get(String name, ObjectFactory<?> objectFactory) {
		Map<String, Object> viewMap = FacesContext.getCurrentInstance().getViewRoot().getViewMap();
		Object bean = viewMap.get(name);
		if (bean == null) {
			bean = objectFactory.getObject();
			viewMap.put(name, bean);
		}
		return bean;
	}

	@Override
	public Object remove(String name) {
		return FacesContext.getCurrentInstance().getViewRoot().getViewMap().remove(name);
	}

	@Override
	public void registerDestructionCallback(String name, Runnable callback) {
		// a view não avisa quando é descartada
	}

	@Override
	public Object resolveContextualObject(String key) {
		return null;
	}

	@Override
	public String getConversationId() {
		return null;
	}
}
