/*
 * Reads the current year as text and the hour of day (0–23) from the default time zone on every
 * call.
 */
package norlano.websupport.web.bean;

import java.io.Serializable;
import java.util.Calendar;

import org.springframework.stereotype.Component;

/**
 * Time bean.
 * 
 */
@Component
public class TimeBean implements Serializable {

  public String getAno() {
    return "" + Calendar.getInstance().get(Calendar.YEAR);
  }

  public Integer getHora24() {
    return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
  }
}
