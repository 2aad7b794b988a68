/*
 * On logout, it overwrites the JSEGURANCAID cookie on the response with an empty value at path /.
 * It does not touch the request or the authentication.
 */
package norlano.websupport.security;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutHandler;

public class SSOLogoutHandler implements LogoutHandler {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public void logout(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        // Apagar o Cookie do SSO
        Cookie ck = new Cookie("JSEGURANCAID", "");
        // Cookies are matched by name and path, so path / makes this empty value replace a
        // same-named cookie stored for the whole site.
        ck.setPath("/");
        ck.setComment("EXPIRING COOKIE at " + System.currentTimeMillis());
        response.addCookie(ck);
    }
}
