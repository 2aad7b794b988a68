/*
 * Checks that ValidationUtil.validate runs Bean Validation on an object and adds each violation to
 * a Spring Web Flow message context as an ERROR. Each message's source is the form id followed by
 * the property path, joined with colons. Its text is a field label, a colon and the constraint
 * message. The nested classes give one violation on a top-level field and one reached through
 * @Valid.
 */
package norlano.websupport.util;

import static org.junit.Assert.assertEquals;

import norlano.websupport.entity.TxTestBase;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.binding.message.DefaultMessageContext;
import org.springframework.binding.message.Message;
import org.springframework.binding.message.Severity;

public class ValidationUtilTest extends TxTestBase {

    static class Endereco {
        @NotNull(message = "obrigatório")
        String rua;
    }

    static class ContaUsuario {
        @NotNull(message = "obrigatório")
        String email;

        @Valid
        Endereco endereco = new Endereco();
    }

    @Autowired
    private ValidationUtil validationUtil;

    @Test
    public void violacoesViramMensagensDeErroNoCampoDoFormulario() {
        DefaultMessageContext mensagens = new DefaultMessageContext();
        validationUtil.validate("form", new ContaUsuario(), mensagens);

        // A new ContaUsuario has both email and endereco.rua null, which gives exactly two
        // messages.
        assertEquals(2, mensagens.getAllMessages().length);
        assertMensagem("E-mail: obrigatório", mensagens.getMessagesBySource("form:email"));
        // The nested path endereco.rua becomes the source form:endereco:rua.
        assertMensagem("Rua de entrega: obrigatório", mensagens.getMessagesBySource("form:endereco:rua"));
    }

    /**
     * Requires exactly one message for the source, with ERROR severity and the given text.
     */
    private static void assertMensagem(String texto, Message[] mensagens) {
        assertEquals(1, mensagens.length);
        assertEquals(Severity.ERROR, mensagens[0].getSeverity());
        assertEquals(texto, mensagens[0].getText());
    }

}
