package norlano.websupport.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import norlano.websupport.SpringContext;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Contexto compartilhado dos testes de transação e validação (tx-test-context.xml).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:norlano/websupport/entity/tx-test-context.xml")
public abstract class TxTestBase {

    @Autowired
    protected ApplicationContext context;

    /** Outro contexto de teste pode ter ocupado o SpringContext estático depois deste. */
    @Before
    public void apontarSpringContext() {
        new SpringContext().setApplicationContext(context);
    }

    /** Troca MAX_TENTATIVAS do template, para o teste não esperar as pausas longas; devolve o valor anterior. */
    private static int maxTentativas(Class<?> template, int valor) throws Exception {
        Field max = template.getDeclaredField("MAX_TENTATIVAS");
        max.setAccessible(true);
        int anterior = max.getInt(null);
        max.setInt(null, valor);
        return anterior;
    }

    /** Com duas tentativas que falham com o erro dado, o template relança o erro da última. */
    protected static void relancaAFalhaDaUltimaTentativa(Class<?> template, Consumer<Runnable> run, RuntimeException erro) throws Exception {
        final AtomicInteger tentativas = new AtomicInteger();
        int anterior = maxTentativas(template, 2);
        try {
            run.accept(() -> {
                tentativas.incrementAndGet();
                throw erro;
            });
            fail();
        } catch (RuntimeException e) {
            assertSame(erro, e);
        } finally {
            maxTentativas(template, anterior);
        }
        assertEquals(2, tentativas.get());
    }

    /** Falha na primeira tentativa com a exceção dada e conta as tentativas, cada uma em transação. */
    protected static class FalhaUmaVez implements Runnable {
        final RuntimeException erro;
        final AtomicInteger tentativas = new AtomicInteger();

        FalhaUmaVez(RuntimeException erro) {
            this.erro = erro;
        }

        @Override
        public void run() {
            assertTrue(TransactionSynchronizationManager.isActualTransactionActive());
            if (tentativas.incrementAndGet() == 1) {
                throw erro;
            }
        }
    }

}
