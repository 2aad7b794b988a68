/*
 * Holds the application's key/value settings in one Properties object, filled from app.properties
 * on the classpath when Spring finishes wiring the bean and extendable later from a map or another
 * stream. Every read and write takes the same lock, and the typed getters and environment checks
 * all go through get. Later loads add keys and overwrite values for keys already present.
 */
package norlano.websupport;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.inject.Named;

import org.springframework.beans.factory.InitializingBean;

/**
 * Classe que ao ser carregada com a aplicação, atualiza todas as propriedades
 * do arquivo <i>app.properties</i> do classpath.
 */
@Named
public class Configuracao implements Serializable, InitializingBean {

	/**
	 * Single store for all settings; it is only read or changed while holding lock.
	 */
	private Properties properties = new Properties();
	
	// An array is serializable, so a deserialized copy keeps its lock.
	private Object lock = new Object[0];
	
	/**
	 * Returns a fresh HashMap copy, so callers can iterate or change it without holding the lock
	 * or touching the live settings.
	 */
	public Map<String, String> getProperties() {
		Map<String, String> mapProperties = new HashMap();
		synchronized(lock) {
			Enumeration en = this.properties.keys();
			while(en.hasMoreElements()) {
				String key = en.nextElement().toString();
				mapProperties.put(key, this.properties.getProperty(key));
			}			
		}
		return mapProperties;
	}
	
	/**
	 * Carrega as propriedades do mapa informado na configuração atual.
	 */	
	public void loadPropertiesFromMap(Map<String, String> map) {
		synchronized(lock) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				// Properties rejects null keys and values, so such entries are skipped instead of
				// failing the whole load.
				if (entry.getKey() != null && entry.getValue() != null) {
					this.properties.setProperty(entry.getKey(), entry.getValue());
				}
			}
		}
	}
	
	/**
	 * Loading merges into the current settings, and the caller's stream is closed here, with any
	 * error on close ignored.
	 */
	public void loadPropertiesFromFile(InputStream inputStream) throws FileNotFoundException, IOException {
		synchronized(lock) {
			this.properties.load(inputStream);
			
			try {
				inputStream.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Builds a full copy for each lookup; the nested synchronized in getProperties works because
	 * the lock is reentrant.
	 */
	public String get(String key) {
		synchronized(lock) {
			return getProperties().get(key);
		}
	}
	
	/**
	 * A missing key gives false, and parseBoolean accepts only "true" in any case, so "yes" or "1"
	 * also give false.
	 */
	public boolean getBoolean(String key) {
		synchronized(lock) {
			String value = get(key);
			if (value != null) {
				return Boolean.parseBoolean(value);
			}
			return false;
		}
	}
	
	/**
	 * A missing key raises NullPointerException, and text that is not an integer raises
	 * NumberFormatException; the long, float and double getters behave the same way.
	 */
	public int getInt(String key) {
		synchronized(lock) {
			String value = get(key);
			if (value == null) {
				throw new NullPointerException("Chave de configuracao nao encontrada");
			}
			return Integer.parseInt(value);
		}
	}

	public long getLong(String key) {
		synchronized(lock) {
			String value = get(key);
			if (value == null) {
				throw new NullPointerException("Chave de configuracao nao encontrada");
			}
			return Long.parseLong(value);
		}
	}

	public float getFloat(String key) {
		synchronized(lock) {
			String value = get(key);
			if (value == null) {
				throw new NullPointerException("Chave de configuracao nao encontrada");
			}
			return Float.parseFloat(value);
		}
	}

	public double getDouble(String key) {
		synchronized(lock) {
			String value = get(key);
			if (value == null) {
				throw new NullPointerException("Chave de configuracao nao encontrada");
			}
			return Double.parseDouble(value);
		}
	}
	
		
	/**
	 * Testa se todas as chaveS especificadas existem na configuração
	 *  
	 * @param keys
	 * @return true somente se todas forem encontradas.
	 */
	public boolean exists(String[] keys) {
		boolean existsAll = true;
		
		// Checked before the loop; an empty array never enters the loop and returns true.
		if (keys == null) {
			return false;
		}
		synchronized(lock) {
			for (String key : keys) {
				// The non-short-circuit & still looks up every key; for keys {"a","b"} with only
				// "a" stored the result is false.
				existsAll = existsAll & this.properties.containsKey(key);
			}
			return existsAll;
		}
	}
	/**
	 * True only when the key is present and its value is a String.
	 */
	public boolean exists(String key) {
		synchronized(lock) {
			return this.properties.containsKey(key) 
					&& this.properties.getProperty(key) != null;
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// If app.properties is absent, this stream is null and the load fails, so the bean does
		// not initialize.
		InputStream propertiesStream = getClass().getResourceAsStream("/app.properties");
		loadPropertiesFromFile(propertiesStream);
	}
	
	/**-----------------------------
	 * 
	 * Metodos auxiliares
	 * ------------------------------
	 */
	public boolean isDMZ() {
		// Exact, case-sensitive match on app.ambiente; the other environment checks below work the
		// same way.
		return "dmz".equals(get("app.ambiente"));
	}
	public boolean isProducao() {
		return "producao".equals(get("app.ambiente"));
	}
	public boolean isHomologacao() {
		return "homologacao".equals(get("app.ambiente"));
	}
	public boolean isDesenvolvimento() {
		return "desenvolvimento".equals(get("app.ambiente"));
	}
	public boolean isTeste() {
		return "teste".equals(get("app.ambiente"));
	}
	public boolean isTreinamento() {
		return "treinamento".equals(get("app.ambiente"));
	}
	/**
	 * Case-insensitive substring test, so "producao-batch" counts as batch, while isProducao
	 * returns false for it.
	 */
	public boolean isBatch() {
		String ambiente = get("app.ambiente");
		return ambiente != null && ambiente.toLowerCase().contains("batch");
	}
}
