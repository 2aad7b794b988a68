/*
 * After a successful logout, it clears the JSEGURANCAID cookie the same way the logout handler
 * does, then decides where the browser goes next. A request with a 'silent' parameter gets no
 * redirect at all. Otherwise app.loginInterativo chooses between the SSO logout address and the
 * parent class's default target.
 */
package norlano.websupport.security;

import norlano.websupport.Configuracao;
import norlano.websupport.SpringContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;

public class SSOLogoutSuccessHandler extends SimpleUrlLogoutSuccessHandler {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
        // Apagar o Cookie do SSO
        Cookie ck = new Cookie("JSEGURANCAID", "");
        ck.setPath("/");
        ck.setComment("EXPIRING COOKIE at " + System.currentTimeMillis());
        response.addCookie(ck);

        Configuracao config = SpringContext.get(Configuracao.class);
        // containsKey checks only presence, so ?silent with any value, even an empty one,
        // suppresses both redirects.
        if (!request.getParameterMap().containsKey("silent")) {
            if (config.getBoolean("app.loginInterativo")) {
                String redirect = config.get("app.urlLogoutSSO");
                redirect = response.encodeRedirectURL(redirect);
                if (!redirect.startsWith("http")) {
                    if (!redirect.startsWith("/")) {
                        redirect = "/" + redirect;
                    }
                    redirect = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + redirect;
                }
                log.debug("Redirencionando para o logout do SSO: " + redirect);
                response.sendRedirect(redirect);
                return;
            } else {
                super.onLogoutSuccess(request, response, authentication);
            }
        }
    }
}
