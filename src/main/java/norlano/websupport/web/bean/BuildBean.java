/*
 * Produces a label with the modification time of the classpath resource app.properties, formatted
 * as dd/MM/yyyy HH:mm. It is computed on the first read and cached in the field for the session.
 */
package norlano.websupport.web.bean;

import norlano.websupport.web.controller.SessionScope;

import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Named;

/**
 * Build bean.
 * 
 */
@Named
@SessionScope
public class BuildBean extends BaseBean {

  private String build;

  public String getBuild() {

    if (build == null) {
      try {
        URL url = getClass().getResource("/app.properties");
        File file = new File(url.getFile());
        // `lastModified` is 0 when the file cannot be read or does not exist. That case, and any
        // exception such as a missing resource, yields an empty label.
        if (file.lastModified() == 0) {
          build = "";
        } else {
          Date date = new Date(file.lastModified());
          SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
          build = "Publicação " + sdf.format(date) + "h.";
        }
      } catch (Exception e) {
        build = "";
      }
    }
    return build;
  }

  public void setBuild(String build) {
    this.build = build;
  }
}
