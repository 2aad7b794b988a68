/*
 * Converts between a plain integer and its dotted form: input drops dots and hyphens and parses to
 * an Integer, output places a dot before the last four digits and a hyphen before the last one.
 */
package norlano.websupport.web.converter;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

@Converter
public class MatriculaDvConverter extends BaseConverter {

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		if (value == null || "".equals(value)) {
			return null;
		} else {
			return new Integer(value.replaceAll("\\.", "").replaceAll("-", ""));
		}
	}

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) {
		if (value == null) {
			return "";
		} else {
			if (!(value instanceof String) && !(value instanceof Integer) && !(value instanceof Long)) {
				return value.toString();
			} else {
				String str = value.toString();
				int L = str.length();
				if (L >= 5) {
					// E.g. 1234567 has L = 7 and becomes "123" + "." + "456" + "-" + "7", giving
					// 123.456-7.
					return str.substring(0, L - 4) + "." + str.substring(L - 4, L - 1) + "-" + str.substring(L - 1, L);
				} else {
					return str;
				}

			}

		}
	}
}
