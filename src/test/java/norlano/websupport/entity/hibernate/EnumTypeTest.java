/*
 * Checks that EnumType, given the enum class under the "clazz" parameter, writes an enum constant
 * to the column as its integer id and reads ids back into constants. Rows are written through
 * nullSafeSet into an in-memory H2 table, one more row is added by plain SQL, and all are read
 * back in order with nullSafeGet. A null value becomes SQL NULL and comes back as null. The raw id
 * 55 comes back as each enum's INVALIDO constant.
 */
package norlano.websupport.entity.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import norlano.websupport.entity.BatchExecutor;
import norlano.websupport.entity.BatchSituacaoSolicitacao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.Test;

public class EnumTypeTest {

    /**
     * Builds the type with its parameters already applied, because setParameterValues must run
     * before any get or set call.
     */
    private EnumType tipo(Class<?> clazz) {
        Properties p = new Properties();
        p.setProperty("clazz", clazz.getName());
        EnumType tipo = new EnumType();
        tipo.setParameterValues(p);
        return tipo;
    }

    @Test
    public void gravaOIdELeDeVoltaPeloValueOf() throws Exception {
        EnumType tipo = tipo(BatchExecutor.class);
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:enumtype")) {
            c.createStatement().execute("create table t (ordem int, executor_id int)");
            PreparedStatement ps = c.prepareStatement("insert into t values (?, ?)");
            // The ordem column holds the array index, so the later order by ordem reads
            // EXECUTOR101 first and null second.
            Object[] valores = { BatchExecutor.EXECUTOR101, null };
            for (int i = 0; i < valores.length; i++) {
                ps.setInt(1, i);
                tipo.nullSafeSet(ps, valores[i], 2, null);
                ps.executeUpdate();
            }
            // Written with plain SQL, which bypasses nullSafeSet, so the raw id 55 reaches the
            // column directly.
            c.createStatement().execute("insert into t values (2, 55)");

            ResultSet rs = c.createStatement().executeQuery("select executor_id from t order by ordem");
            String[] coluna = { "executor_id" };
            rs.next();
            // EXECUTOR101 was stored as the integer 101.
            assertEquals(101, rs.getInt(1));
            assertEquals(BatchExecutor.EXECUTOR101, tipo.nullSafeGet(rs, coluna, null, null));
            rs.next();
            assertNull(rs.getObject(1));
            assertNull(tipo.nullSafeGet(rs, coluna, null, null));
            rs.next();
            assertEquals(BatchExecutor.INVALIDO, tipo.nullSafeGet(rs, coluna, null, null));
            // The same raw id read with BatchSituacaoSolicitacao also falls back to that enum's
            // own INVALIDO.
            assertEquals(BatchSituacaoSolicitacao.INVALIDO, tipo(BatchSituacaoSolicitacao.class).nullSafeGet(rs, coluna, null, null));
        }
    }

}
