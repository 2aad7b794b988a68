package norlano.websupport.web.spring;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

/**
 * Atalho para o escopo "session" do Spring, com proxy baseado em classe.
 */
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS, value = "session")
public @interface SessionScope {
}
