/*
 * Tests TransactionTemplate.executarEmThreadSeparada. The task runs on a different thread, in an
 * active transaction, with an optional user and forced rollback. Exceptions from the task or from
 * the commit reach the caller. Results are read after the call returns, so the tests rely on the
 * call waiting for the task to end.
 */
package norlano.websupport.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import norlano.websupport.entity.txtest.TxPai;
import norlano.websupport.security.SecurityContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class TransactionTemplateTest extends TxTestBase {

    @javax.persistence.PersistenceContext(unitName = "PU")
    private EntityManager em;

    @Autowired
    private DataSource dataSource;

    /**
     * Records, in order, the running thread, whether a transaction is active, the username and the
     * authority set (null without authentication). It then persists a TxPai with the given id.
     */
    private Runnable gravarPai(final int id, final List<Object> visto) {
        return new Runnable() {
            @Override
            public void run() {
                visto.add(Thread.currentThread());
                visto.add(TransactionSynchronizationManager.isActualTransactionActive());
                visto.add(SecurityContext.getUsername());
                visto.add(SecurityContext.getAuthentication() == null ? null
                        : AuthorityUtils.authorityListToSet(SecurityContext.getAuthentication().getAuthorities()));
                TxPai pai = new TxPai();
                pai.id = id;
                em.persist(pai);
            }
        };
    }

    /**
     * Counts through JDBC, apart from the EntityManager, so only committed rows are seen.
     */
    private int contarPai(int id) {
        return new JdbcTemplate(dataSource).queryForObject("select count(*) from TxPai where id = ?", Integer.class, id);
    }

    @Test
    public void executaEmOutraThreadComTransacaoEGrava() {
        List<Object> visto = new ArrayList<Object>();
        TransactionTemplate.executarEmThreadSeparada(gravarPai(1, visto));

        assertNotSame(Thread.currentThread(), visto.get(0));
        assertEquals(true, visto.get(1));
        // With no user given, the test expects an empty username.
        assertEquals("", visto.get(2));
        assertEquals(1, contarPai(1));
    }

    @Test
    public void autenticaComoAdminEForcaRollback() {
        List<Object> visto = new ArrayList<Object>();
        // The "batch" user with forced rollback: the test expects the name "_batch", the SUPERUSER
        // authority, and no row saved.
        TransactionTemplate.executarEmThreadSeparada("batch", true, gravarPai(2, visto));

        assertEquals("_batch", visto.get(2));
        assertTrue(((Set<?>) visto.get(3)).contains("SUPERUSER"));
        assertEquals(0, contarPai(2));
    }

    @Test
    public void relancaARuntimeExceptionDepoisDoRollback() {
        final IllegalStateException erro = new IllegalStateException("falhou");
        final Runnable gravar = gravarPai(3, new ArrayList<Object>());
        try {
            TransactionTemplate.executarEmThreadSeparada(new Runnable() {
                @Override
                public void run() {
                    gravar.run();
                    // The flush sends the insert to the database before the throw, so a count of 0
                    // shows a rollback and not just an insert never sent.
                    em.flush();
                    throw erro;
                }
            });
            fail();
        } catch (IllegalStateException e) {
            assertSame(erro, e);
        }
        assertEquals(0, contarPai(3));
    }

    @Test
    public void relancaAFalhaDoCommit() {
        // The first run with id 4 commits.
        TransactionTemplate.executarEmThreadSeparada(gravarPai(4, new ArrayList<Object>()));
        try {
            // a chave repetida só falha no flush do commit, fora do runnable
            TransactionTemplate.executarEmThreadSeparada(gravarPai(4, new ArrayList<Object>()));
            fail();
        } catch (DataIntegrityViolationException e) {
        }
        // Only the row from the first run remains.
        assertEquals(1, contarPai(4));
    }

}
