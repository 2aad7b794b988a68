/*
 * Tests FKViolationTemplate. A foreign key violation, from a real database delete or from SQL
 * Server's message text alone, becomes a BusinessException with a fixed message. Any other
 * exception comes out unchanged. The first test runs against the database of the shared test
 * context, and the other two need no database.
 */
package norlano.websupport.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import norlano.websupport.entity.txtest.TxPai;
import norlano.websupport.exception.BusinessException;

import java.sql.SQLException;

import javax.persistence.EntityManager;
import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;

public class FKViolationTemplateTest extends TxTestBase {

    /**
     * The exact text both violation cases must produce.
     */
    private static final String MENSAGEM = "Não é possível executar a operação pois existem informações associadas.";

    @javax.persistence.PersistenceContext(unitName = "PU")
    private EntityManager em;

    @Autowired
    private DataSource dataSource;

    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Runs the template inside a Spring transaction, so the removal below has a transaction and
     * persistence context to run in.
     */
    private void emTransacao(final Runnable r) {
        new org.springframework.transaction.support.TransactionTemplate(transactionManager).execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                FKViolationTemplate.run(r);
            }
        });
    }

    @Test
    public void removerPaiComFilhoViraBusinessException() {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // Rows are inserted through JDBC, outside the EntityManager, with the child pointing to
        // parent 10.
        jdbc.update("insert into TxPai (id) values (10)");
        jdbc.update("insert into TxFilho (id, pai_id) values (10, 10)");
        try {
            emTransacao(new Runnable() {
                @Override
                public void run() {
                    // Loads and then removes the parent; the existing child makes the delete break
                    // the foreign key.
                    em.remove(em.find(TxPai.class, 10));
                }
            });
            fail();
        } catch (BusinessException e) {
            assertEquals(MENSAGEM, e.getMessage());
        }
        // Parent 10 is still there, so the failed delete left no change behind.
        assertEquals(Integer.valueOf(1), jdbc.queryForObject("select count(*) from TxPai where id = 10", Integer.class));
    }

    @Test
    public void reconheceAMensagemDoSqlServer() {
        try {
            // Called without a transaction: the message text of the nested SQLException alone must
            // be recognized.
            FKViolationTemplate.run(new Runnable() {
                @Override
                public void run() {
                    throw new RuntimeException(new SQLException(
                            "The DELETE statement conflicted with the REFERENCE constraint \"FK_TxFilho_pai\"."));
                }
            });
            fail();
        } catch (BusinessException e) {
            assertEquals(MENSAGEM, e.getMessage());
        }
    }

    @Test
    public void relancaOutrasExcecoes() {
        final IllegalStateException erro = new IllegalStateException("outro erro");
        try {
            FKViolationTemplate.run(new Runnable() {
                @Override
                public void run() {
                    // An exception unrelated to foreign keys must pass through as the very same
                    // instance.
                    throw erro;
                }
            });
            fail();
        } catch (IllegalStateException e) {
            assertSame(erro, e);
        }
    }

}
