package norlano.websupport.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ConnectionTimedOutTemplateTest extends TxTestBase {

    @Test
    public void repeteQuandoACausaRaizEhTimeout() {
        RuntimeException[] erros = {
                new RuntimeException(new SocketTimeoutException()),
                new RuntimeException(new ConnectException("Connection timed out")),
                new RuntimeException(new SQLException("I/O Error: Read timed out")) };
        for (RuntimeException erro : erros) {
            FalhaUmaVez r = new FalhaUmaVez(erro);
            ConnectionTimedOutTemplate.run(r);
            assertEquals(erro.getCause().toString(), 2, r.tentativas.get());
        }
    }

    @Test
    public void outraExcecaoSaiNaPrimeiraTentativa() {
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
        final RuntimeException erro = new RuntimeException(new SocketTimeoutException());
        final AtomicInteger tentativas = new AtomicInteger();
        int anterior = maxTentativas(ConnectionTimedOutTemplate.class, 2);
        try {
            ConnectionTimedOutTemplate.run(() -> {
                tentativas.incrementAndGet();
                throw erro;
            });
            fail();
        } catch (RuntimeException e) {
            assertSame(erro, e);
        } finally {
            maxTentativas(ConnectionTimedOutTemplate.class, anterior);
        }
        assertEquals(2, tentativas.get());
    }

}
