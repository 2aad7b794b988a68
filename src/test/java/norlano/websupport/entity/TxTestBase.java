package norlano.websupport.entity;

import norlano.websupport.SpringContext;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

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

}
