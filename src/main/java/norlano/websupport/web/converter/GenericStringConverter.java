/*
 * Looks up entities of the given class using the submitted text itself as the key.
 */
package norlano.websupport.web.converter;

import norlano.websupport.entity.BaseEntity;

public class GenericStringConverter extends GenericConverter<String> {

	public GenericStringConverter(Class<? extends BaseEntity> clazz) {
		super(clazz, String.class);
	}

}
