/*
 * Checks, in the Spring context from TxTestBase, that ResourcesUtil.getProperty returns a key with
 * no text unchanged, here contaUsuario_nome.
 */
package norlano.websupport.util;

import static org.junit.Assert.assertEquals;

import norlano.websupport.entity.TxTestBase;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class ResourcesUtilTest extends TxTestBase {

    @Autowired
    private ResourcesUtil resourcesUtil;

    @Test
    public void chaveSemTextoVoltaComoEstah() {
        assertEquals("contaUsuario_nome", resourcesUtil.getProperty("contaUsuario_nome"));
    }

}
