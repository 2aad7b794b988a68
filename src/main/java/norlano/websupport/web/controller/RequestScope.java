/*
 * Makes an annotated class a request-scoped bean behind a class-based proxy, so wider-scoped beans
 * can inject it and reach the current request's instance.
 */
package norlano.websupport.web.controller;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

@Target(value = ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS, value = "request")
public @interface RequestScope {

}
