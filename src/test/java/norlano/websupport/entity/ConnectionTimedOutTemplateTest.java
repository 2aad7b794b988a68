/*
 * Checks that ConnectionTimedOutTemplate repeats a task only when the failure's root cause looks
 * like a timeout. FalhaUmaVez fails on its first call and succeeds on the second, so two attempts
 * mean exactly one retry.
 */
package norlano.websupport.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.sql.SQLException;

import org.junit.Test;

public class ConnectionTimedOutTemplateTest extends TxTestBase {

    @Test
    public void repeteQuandoACausaRaizEhTimeout() {
        // Three timeout forms: a SocketTimeoutException, and a ConnectException and a SQLException
        // recognized only by their "timed out" messages.
        RuntimeException[] erros = {
                new RuntimeException(new SocketTimeoutException()),
                new RuntimeException(new ConnectException("Connection timed out")),
                new RuntimeException(new SQLException("I/O Error: Read timed out")) };
        for (RuntimeException erro : erros) {
            FalhaUmaVez r = new FalhaUmaVez(erro);
            ConnectionTimedOutTemplate.run(r);
            // The cause's text labels which of the three cases failed.
            assertEquals(erro.getCause().toString(), 2, r.tentativas.get());
        }
    }

    @Test
    public void outraExcecaoSaiNaPrimeiraTentativa() {
        // A refused connection is not a timeout, so the same instance must escape after one
        // attempt.
        RuntimeException erro = new RuntimeException(new SQLException("Connection refused"));
        FalhaUmaVez r = new FalhaUmaVez(erro);
        try {
            ConnectionTimedOutTemplate.run(r);
            fail();
        } catch (RuntimeException e) {
            assertSame(erro, e);
        }
        assertEquals(1, r.tentativas.get());
    }

    @Test
    public void relancaAFalhaDaUltimaTentativa() throws Exception {
        // The shared helper sets MAX_TENTATIVAS to 2 so the retry pauses do not slow the test.
        relancaAFalhaDaUltimaTentativa(ConnectionTimedOutTemplate.class, ConnectionTimedOutTemplate::run, new RuntimeException(new SocketTimeoutException()));
    }

}
