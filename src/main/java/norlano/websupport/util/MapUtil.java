package norlano.websupport.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.NullValueInNestedPathException;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Conversão de objetos em mapas de atributos.
 */
public class MapUtil {

	/**
	 * Um mapa por objeto, na ordem da lista, com o valor de cada atributo sob o nome do atributo.
	 * Atributos podem ser caminhos aninhados ("orgao.sigla"); um objeto nulo no caminho dá valor
	 * nulo.
	 */
	public static List<Map<String, ? extends Object>> toMapList(List<? extends Object> objs, String[] atributos) {
		List<Map<String, ? extends Object>> maps = new ArrayList<Map<String, ? extends Object>>();
		for (Object obj : objs) {
			BeanWrapper bean = PropertyAccessorFactory.forBeanPropertyAccess(obj);
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (String atributo : atributos) {
				Object valor;
				try {
					valor = bean.getPropertyValue(atributo);
				} catch (NullValueInNestedPathException e) {
					valor = null;
				}
				map.put(atributo, valor);
			}
			maps.add(map);
		}
		return maps;
	}
}
