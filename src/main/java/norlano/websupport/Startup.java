/*
 * Logs JVM and application settings when the container builds this bean, then an info banner with
 * the version, and logs shutdown when the bean is destroyed. The static block routes
 * java.util.logging output through SLF4J before any instance exists. init reads the injected
 * Configuracao, so it relies on injection having finished before @PostConstruct.
 */
package norlano.websupport;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Inicializador de toda a lógica do sistema.
 * <p>
 * Será executado logo após o startup do servidor de aplicação, ou após o
 * deploy da aplicação.
 *
 */
public class Startup {

	//-- atributos ------------------

	private final Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * Injected before init runs; init reads all settings from it.
	 */
	@Inject
	private Configuracao config;
	
	/**
	 * Set from outside through setVersao and shown in the banner; it prints as null if never set.
	 */
	private String versao;

	static {
		// encaminha os logs do java.util.logging para o slf4j
		SLF4JBridgeHandler.removeHandlersForRootLogger();
		// The root handlers are removed first so that java.util.logging records are not printed by
		// both the console handler and SLF4J.
		SLF4JBridgeHandler.install();
	}
	
	//-- metodos lifecycle --------------

	/**
	 * Ponto de inicio do carregamento do sistema
	 *
	 * @throws Exception qualquer erro no carregamento do sistema irá abortar
	 */
	@PostConstruct
    public void init() throws Exception{

        // Any failure, Error included, is logged and rethrown as RuntimeException, so the
        // container aborts startup instead of running half-initialized.
        try {
            // -- logs iniciais --

            log.debug("Configurações do ambiente:");
            log.debug("   file.encoding: " + System.getProperty("file.encoding"));
            log.debug("   user.timezone: " + System.getProperty("user.timezone"));
            log.debug("   user.language: " + System.getProperty("user.language"));
            log.debug("   user.country: "  + System.getProperty("user.country"));
            // Shows the charset a writer uses when none is given, which can differ from the
            // file.encoding reported above.
            log.debug("   OutputStream.getEncoding(): " + new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding());
            log.debug("   Charset.defaultCharset(): " + Charset.defaultCharset().displayName());
            log.debug("   TimeZone.getDefault(): " + TimeZone.getDefault());
            log.debug("   Locale.getDefault(): " + Locale.getDefault());

            log.debug("Configurações da aplicação - app.properties:");
            // Iterates a copy, so the configuration lock is not held while logging.
            Map<String, String> properties = config.getProperties();
            for (String key : properties.keySet()) {
            	log.debug("   {} = {}", key, properties.get(key));
            }

            // logs do inicio do sistema
            log.info("Sistema iniciado @" + Calendar.getInstance().getTime() + "\r\n" +
            		"\r\n" +
            		"  __        __   _                                      _    \r\n" + 
            		"  \\ \\  /\\  / /__| |__  ___ _   _ _ __  _ __   ___  _ __| |_  \r\n" + 
            		"   \\ \\/  \\/ / _ \\ '_ \\/ __| | | | '_ \\| '_ \\ / _ \\| '__| __| \r\n" + 
            		"    \\  /\\  /  __/ |_) \\__ \\ |_| | |_) | |_) | (_) | |  | |_  \r\n" + 
            		"     \\/  \\/ \\___|_.__/|___/\\__,_| .__/| .__/ \\___/|_|   \\__| \r\n" +
            		"                                |_|   |_|                    \r\n" +
            		"  Executando Websupport v" + versao + "                             \r\n");
            
        } catch (Throwable ex){
        	log.error("Falha ao iniciar sistema", ex);
        	throw new RuntimeException(ex);
        }
    }



	@PreDestroy
	public void destroy () {
        log.info("Sistema finalizado @" + Calendar.getInstance().getTime());
	}
	
	
	
	/**
	 * Must be called before init for the banner to show the version.
	 */
	public void setVersao(String versao) {
		this.versao = versao;
	}
}
