/*
 * Converts between an entity and its primary key as text. getAsObject builds a key of idClazz from
 * the text through that type's String constructor and loads the entity of clazz from the Hibernate
 * session; getAsString writes the key with toStringMappedId. Failures are logged and rethrown as
 * ConverterException.
 */
package norlano.websupport.web.converter;

import norlano.websupport.entity.BaseEntity;

import java.io.Serializable;
import java.lang.reflect.Constructor;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.ConverterException;

public class GenericConverter<T extends Serializable> extends BaseConverter {

	Class<? extends BaseEntity> clazz;
	Class<? extends Serializable> idClazz;

	public GenericConverter(Class<? extends BaseEntity> clazz, Class<? extends Serializable> idClazz) {
		super();
		this.clazz = clazz;
		this.idClazz = idClazz;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		// Matches the "-1" that getAsString emits for null or non-entities, so a no-selection
		// option converts back to null.
		if (value == null || "-1".equals(value) || "".equals(value)) {
			return null;
		} else {
			try {
				// idClazz needs a public String constructor, e.g. Integer("42"); text that
				// constructor rejects fails inside the try and becomes a ConverterException.
				Constructor<T> c = (Constructor<T>) idClazz.getConstructor(String.class);

				return getSession().get(clazz, c.newInstance(value));
			} catch (Exception e) {
				log.error("Erro em " + this.getClass().getSimpleName() + " ao converter asObject o valor " + value, e);
				FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Erro ao converter valor " + value, "Erro ao converter valor " + value);
				throw new ConverterException(msg);
			}
		}
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) {
		if (value == null || !(value instanceof BaseEntity)) {
			return "-1";
		} else {
			try {
				BaseEntity entity = (BaseEntity) value;
				// A composite key has no single text form, so it is reported as a conversion
				// error.
				if (entity.isCompositeId()) {
					throw new RuntimeException("A PK da entidade não pode ser composta");
				} else {
					return entity.toStringMappedId();
				}
			} catch (Exception e) {
				log.error("Erro em " + this.getClass().getSimpleName() + " ao converter asString o objeto " + value, e);
				FacesMessage msg = new FacesMessage(FacesMessage.SEVERITY_ERROR, "Erro ao converter entidade", "Erro ao converter entidade");
				throw new ConverterException(msg);
			}
		}
	}
}
