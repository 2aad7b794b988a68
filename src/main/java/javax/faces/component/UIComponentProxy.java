package javax.faces.component;

import java.io.Serializable;

/**
 * Dá acesso às chaves de estado de UIComponent.PropertyKeys, que é package-private. Só funciona
 * quando esta classe e a API do JSF são carregadas pelo mesmo class loader.
 */
public class UIComponentProxy {

	/**
	 * Chave de estado com o nome dado, por exemplo "rendered". Um nome desconhecido lança
	 * IllegalArgumentException.
	 */
	public static Serializable getPropertyKeys(String name) {
		return UIComponent.PropertyKeys.valueOf(name);
	}

}
