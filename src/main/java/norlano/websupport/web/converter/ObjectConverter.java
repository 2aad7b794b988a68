/*
 * Lets JSF inputs carry any object by sending a random UUID to the page in its place and mapping
 * it back on submit. The maps live in the view root's attributes, one per component client id, so
 * they last as long as the view, and a UUID converts back only after getAsString has issued it for
 * that same component.
 */
package norlano.websupport.web.converter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

@Converter
public class ObjectConverter implements javax.faces.convert.Converter {

	
	/**
	 * Pairs an object with its UUID and keeps the object it replaced.
	 */
	public static class DePara {
	
		private Object object;
		private Object objectVersaoAnterior;
		private String uuid;
		
		public DePara(Object object, String uuid) {
			super();
			this.object = object;
			this.uuid = uuid;
		}
		
		/**
		 * Ignored when obj is the very instance held as the previous version; otherwise the
		 * current object becomes the previous one.
		 */
		public void setObject(Object obj) {
			if (objectVersaoAnterior != null && objectVersaoAnterior == obj)
				return;
			objectVersaoAnterior = object;
			object = obj;
		}
		
		public Object getObject() {
			return object;
		}
		public Object getObjectVersaoAnterior() {
			return objectVersaoAnterior;
		}
		public String getUuid() {
			return uuid;
		}
		public void setObjectVersaoAnterior(Object objectVersaoAnterior) {
			this.objectVersaoAnterior = objectVersaoAnterior;
		}
		public void setUuid(String uuid) {
			this.uuid = uuid;
		}
		
		
	}
	
	private static final String NULL = "null";

	@SuppressWarnings("unchecked")
	private HashMap<Object, DePara> getMapa(UIComponent component) {

		String clientId = "NAN";
		// A null component falls back to the shared key "NAN".
		if (component != null) {
			clientId = component.getClientId();
		}
		

		HashMap<String, HashMap<Object, DePara>> mapComponent = (HashMap<String, HashMap<Object, DePara>>) FacesContext.getCurrentInstance().getViewRoot()
				.getAttributes().get("mapaConverter");
		if (mapComponent == null) {
			mapComponent = new HashMap<String, HashMap<Object, DePara>>(); 
			FacesContext.getCurrentInstance().getViewRoot().getAttributes().put("mapaConverter", mapComponent);
		}
		
		HashMap<Object,DePara> mapDePara = mapComponent.get(clientId);
		if (mapDePara == null) {
			mapDePara = new HashMap<Object, ObjectConverter.DePara>();
			mapComponent.put(clientId, mapDePara);
		}
		
		return mapDePara;
	}

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value) {

		if (value == null || value.equals(NULL)) {
			return null;
		} else {
			HashMap<Object, DePara> mapDePara = getMapa(component);
			Iterator<Entry<Object, DePara>> it = mapDePara.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Object, DePara> pair = it.next();
				DePara dePara = pair.getValue();
				if (dePara.getUuid().equals(value)) {
					return dePara.getObject();
				}
			}
			// No entry of this component's map carries the UUID.
			throw new IllegalStateException("Mapa Object/UUID expirado na árvore de componentes");
		}
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object object) {

		if (object == null) {
			return NULL;
		} else {
			HashMap<Object, DePara> mapa = getMapa(component);
			// Lookup uses equals and hashCode, so an equal but different instance keeps the
			// existing UUID and replaces the stored object.
			DePara dePara = mapa.get(object);
			if (dePara == null) {
				String uuid = UUID.randomUUID().toString();
				mapa.put(object, new DePara(object, uuid));
				return uuid;
			} else {
				dePara.setObject(object);
				return dePara.getUuid();
			}
		}
	}

}
