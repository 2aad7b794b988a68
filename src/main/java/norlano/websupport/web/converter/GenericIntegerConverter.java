/*
 * Looks up entities of the given class by an Integer key parsed from the submitted text.
 */
package norlano.websupport.web.converter;

import norlano.websupport.entity.BaseEntity;

public class GenericIntegerConverter extends GenericConverter<Integer> {

	public GenericIntegerConverter(Class<? extends BaseEntity> clazz) {
		super(clazz, Integer.class);
	}

}
