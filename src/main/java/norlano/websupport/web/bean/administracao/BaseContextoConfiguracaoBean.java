/*
 * Administration bean that gathers diagnostic key/value rows (`Par`) for display. The rows cover
 * the host name, jar names on the class loader's URLs, JVM system properties, locale and time-zone
 * details, and servlet context data. They also include environment variables, application settings
 * from `configuracao`, and the log4j and hibernate property files on the classpath. Each getter
 * builds a new list on every call; nothing is cached.
 */
package norlano.websupport.web.bean.administracao;

import norlano.websupport.web.bean.BaseBean;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

public class BaseContextoConfiguracaoBean extends BaseBean {

  private static Pattern PATTERN = Pattern.compile(".*/(.*\\.jar).*");

  public String getHost() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (Exception e) {
      // Any failure to resolve the local host yields the placeholder text instead of an exception.
      return "(desconhecido)";
    }
  }

  public List<Par> getJars() {

    List<Par> configs = new ArrayList<Par>();

    // TreeSet drops duplicate jar names and keeps them in alphabetical order; each Par uses the
    // name as both key and value.
    Set<String> set = new TreeSet<String>();
    URLClassLoader cl;

    ClassLoader cll = BaseContextoConfiguracaoBean.class.getClassLoader();
    // A null class loader means the bootstrap loader, so it falls back to the system class loader.
    if (cll == null) {
      cl = (URLClassLoader) ClassLoader.getSystemClassLoader();
    } else {
      cl = (URLClassLoader) cll;
    }

    URL[] urls = cl.getURLs();

    for (int i = 0; i < urls.length; i++) {

      Matcher matcher = PATTERN.matcher(urls[i].getFile());

      if (matcher.matches() && matcher.groupCount() == 1) {
        set.add(matcher.group(1));
      }
    }

    for (String o : set) {
      configs.add(new Par(o, o));
    }

    return configs;
  }

  public List<Par> getPropriedadesJVM() {

    List<Par> configs = new ArrayList<Par>();

    // Keyed by the string form so rows come out sorted, while the original key object is kept for
    // the lookup in System.getProperties().
    TreeMap<String, Object> orderedKeys = new TreeMap<String, Object>();
    for (Object key : System.getProperties().keySet()) {

      String strKey = key.toString();

      // skipando um monte de lixo
      if (strKey.equals("sun.boot.class.path") || strKey.equals("java.library.path") || strKey.equals("classworlds.conf")
          || strKey.equals("com.sun.management.jmxremote.authenticate") || strKey.equals("tomcat.util.scan.DefaultJarScanner.jarsToSkip")
          || strKey.equals("common.loader")) {
        continue;
      }

      orderedKeys.put(strKey, key);
    }

    for (String strKey : orderedKeys.keySet()) {
      Object key = orderedKeys.get(strKey);
      configs.add(new Par(strKey, System.getProperties().get(key).toString()));
    }

    return configs;
  }

  public List<Par> getRegiaoIdioma() throws ParseException {

    List<Par> configs = new ArrayList<Par>();

    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss 'GMT'Z (zzzz, z)");
    // Same pattern as `sdf` but forced to UTC, so the two rows show one instant in the local zone
    // and in UTC.
    SimpleDateFormat sdfUTC = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss 'GMT'Z (zzzz, z)");
    sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

    Date now = new Date();

    configs.add(new Par("FacesContext...getLocale()", "" + FacesContext.getCurrentInstance().getViewRoot().getLocale()));
    // A fresh OutputStreamWriter with no charset reports the platform default encoding.
    configs.add(new Par("OutputStream.getEncoding()", new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding()));
    configs.add(new Par("Charset.defaultCharset()", Charset.defaultCharset().displayName()));
    configs.add(new Par("TimeZone.getDefault()", "" + TimeZone.getDefault()));
    configs.add(new Par("Locale.getDefault()", "" + Locale.getDefault()));
    configs.add(new Par("new Date()", "" + now.toString()));
    configs.add(new Par("Data e Hora local", "" + sdf.format(now)));
    configs.add(new Par("Data e Hora UTC", "" + sdfUTC.format(now)));

    return configs;
  }

  public List<Par> getConfiguracoesServidor() {

    ServletContext ctx = (ServletContext) FacesContext.getCurrentInstance().getExternalContext().getContext();

    List<Par> configs = new ArrayList<Par>();

    configs.add(new Par("ServletContext.contextPath", "" + ctx.getContextPath()));
    configs.add(new Par("ServletContext.serverInfo", "" + ctx.getServerInfo()));

    return configs;
  }

  public List<Par> getVariaveisAmbiente() {

    List<Par> configs = new ArrayList<Par>();
    // Rows follow the environment map's iteration order; they are not sorted.
    for (String strKey : System.getenv().keySet()) {
      configs.add(new Par(strKey, System.getenv().get(strKey)));
    }

    return configs;
  }

  public List<Par> getConfiguracoesApp() {

    List<Par> configs = new ArrayList<Par>();

    for (String key : configuracao.getProperties().keySet()) {
      configs.add(new Par(key, configuracao.get(key)));
    }

    return configs;
  }

  public List<Par> getConfiguracoesLog4j() throws Exception {
    return getConfiguracoes("/log4j.properties");
  }

  public List<Par> getConfiguracoesHibernate() throws Exception {
    return getConfiguracoes("/hibernate.properties");
  }

  /**
   * Loads a classpath properties file into rows and returns an empty list when the resource is
   * absent. An error on close is ignored, and row order follows the Properties key set, so it is
   * unsorted.
   */
  private List<Par> getConfiguracoes(String arquivo) throws Exception {

    Properties properties = new Properties();

    InputStream propertiesStream = this.getClass().getResourceAsStream(arquivo);

    if (propertiesStream == null)
      return new ArrayList<Par>();

    properties.load(propertiesStream);

    try {
      propertiesStream.close();
    } catch (Exception e) {

    }

    List<Par> configs = new ArrayList<Par>();

    for (Object key : properties.keySet()) {
      configs.add(new Par((String) key, (String) properties.get(key)));
    }

    return configs;
  }

  /**
   * Simple key/value row that every list in this bean uses for display.
   */
  public static class Par {
    private String chave;
    private String valor;

    public Par(String chave, String valor) {
      this.chave = chave;
      this.valor = valor;
    }

    public String getChave() {
      return this.chave;
    }

    public void setChave(String chave) {
      this.chave = chave;
    }

    public String getValor() {
      return this.valor;
    }

    public void setValor(String valor) {
      this.valor = valor;
    }
  }
}
