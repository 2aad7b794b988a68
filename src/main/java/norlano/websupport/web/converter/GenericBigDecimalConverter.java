/*
 * Looks up entities of the given class by a BigDecimal key built from the submitted text.
 */
package norlano.websupport.web.converter;

import norlano.websupport.entity.BaseEntity;

import java.math.BigDecimal;

public class GenericBigDecimalConverter extends GenericConverter<BigDecimal> {

	public GenericBigDecimalConverter(Class<? extends BaseEntity> clazz) {
		super(clazz, BigDecimal.class);
	}

}
