/*
 * Keeps the ApplicationContext that Spring hands to this bean in a static field, so code outside
 * Spring can look up beans by type or by name.
 */
package norlano.websupport;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SpringContext implements ApplicationContextAware {
	
	/**
	 * Stays null until Spring calls setApplicationContext, so lookups before then fail.
	 */
	private static ApplicationContext applicationContext;

	  public static ApplicationContext getContext() {
	    return applicationContext;
	  }

	  @Override
	  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
	    SpringContext.applicationContext = applicationContext;
	  }
	  
	  @SuppressWarnings("unchecked")
	public static <T> T get(Class<T> clazz) {
		  try {
			  return applicationContext.getBean(clazz);
		  } catch (NoSuchBeanDefinitionException e) {	
			  // Tenta com outras variacoes de caixa alta/baixa, só para ajudar...
			  String name = clazz.getSimpleName();
			  // Lowers the first letter only when the second is already lower case:
			  // "ConfigService" becomes "configService", while "URLHelper" stays as it is.
			  if (name.length() >= 2 && name.charAt(1) == name.toLowerCase().charAt(1)) {
				  name = name.toLowerCase().charAt(0) + name.substring(1);
			  }
			  // The lookup by name is not type-checked, so a bean of a different type fails only
			  // when the caller uses the result.
			  return (T) applicationContext.getBean(name);		  
		  }	  
	  }
	  
	  public static Object get(String beanName) {
		  return applicationContext.getBean(beanName);
	  }
}
