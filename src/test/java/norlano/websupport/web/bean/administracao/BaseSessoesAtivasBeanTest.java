/*
 * Puts fake HttpSession proxies into SessionListener's static session collection. It then checks
 * what BaseSessoesAtivasBean derives for each session: duration, inactivity and time left in whole
 * seconds, expiry date, user name from the Spring Security context, and the latest creation time.
 * The collection is shared static state and is emptied after each test.
 */
package norlano.websupport.web.bean.administracao;

import static org.junit.Assert.assertEquals;

import norlano.websupport.web.bean.administracao.BaseSessoesAtivasBean.SessaoAtivaVO;
import norlano.websupport.web.servlet.SessionListener;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextImpl;

/**
 * Duração, inatividade e expiração das sessões que o SessionListener guarda.
 */
public class BaseSessoesAtivasBeanTest {

    /**
     * The proxy answers only the listed methods, and any other call throws
     * UnsupportedOperationException, so a new call made by the bean shows up here as a failure.
     */
    private static HttpSession sessao(final long criacao, final long ultimoAcesso, final Object contexto) {
        return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] { HttpSession.class },
                (proxy, metodo, args) -> {
                    switch (metodo.getName()) {
                    case "getCreationTime": return criacao;
                    case "getLastAccessedTime": return ultimoAcesso;
                    // A 30-minute limit, so expiry is the last access plus 1800000 ms.
                    case "getMaxInactiveInterval": return 1800;
                    // Only the Spring Security context attribute has a value, and every other
                    // attribute is null.
                    case "getAttribute": return "SPRING_SECURITY_CONTEXT".equals(args[0]) ? contexto : null;
                    // Identity hash and reference equality avoid calling back into the proxy,
                    // which would recurse, and let the proxies sit in the session collection.
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals": return proxy == args[0];
                    default: throw new UnsupportedOperationException(metodo.getName());
                    }
                });
    }

    @After
    public void limpar() {
        SessionListener.getSessions().clear();
    }

    @Test
    public void duracaoInatividadeEExpiracaoEmSegundos() {
        // Times are offsets from now, so the expected seconds are exact up to truncation.
        long agora = System.currentTimeMillis();
        SecurityContextImpl contexto = new SecurityContextImpl();
        contexto.setAuthentication(new UsernamePasswordAuthenticationToken("joao", ""));
        // criada há 700,5 s, último acesso há 600 s
        SessionListener.getSessions().add(sessao(agora - 700500, agora - 600000, contexto));
        // sem acesso registrado (0): vale a criação; sem contexto de segurança
        SessionListener.getSessions().add(sessao(agora - 100000, 0, null));

        BaseSessoesAtivasBean bean = new BaseSessoesAtivasBean();
        List<SessaoAtivaVO> sessoes = bean.getSessoesVO();
        // The order of getSessoesVO is not relied on, and each VO is picked by its user name.
        SessaoAtivaVO joao = sessoes.get(0).getUsuario().equals("joao") ? sessoes.get(0) : sessoes.get(1);
        SessaoAtivaVO anonima = sessoes.get(0) == joao ? sessoes.get(1) : sessoes.get(0);

        // 700500 ms truncates to 700 s. Inactivity is 600 s, and expiraEm = 1800 − 600 = 1200.
        assertEquals(700, joao.getDuracao());
        assertEquals(600, joao.getInatividade());
        assertEquals(1200, joao.getExpiraEm());
        assertEquals(new Date(agora - 600000 + 1800000), joao.getDataExpiracao());

        // A session without a security context is labelled Não autenticado.
        assertEquals("Não autenticado", anonima.getUsuario());
        // A last access of 0 falls back to creation, so inactivity is 100 s and expiraEm = 1800 −
        // 100 = 1700.
        assertEquals(new Date(agora - 100000), anonima.getDataUltimoAcesso());
        assertEquals(100, anonima.getInatividade());
        assertEquals(1700, anonima.getExpiraEm());
        // The anonymous session, created 100 s ago, is newer than joao's, created 700.5 s ago, so
        // it sets the latest creation time.
        assertEquals(new Date(agora - 100000), bean.getUltimaCriacao());
    }
}
