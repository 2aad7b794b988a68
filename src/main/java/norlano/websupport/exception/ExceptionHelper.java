package norlano.websupport.exception;

import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Helps with exception stuff...
 * 
 */
public class ExceptionHelper {

    /**
     * Deve ser chamada em blocos catch, tratando as checked exceptions. A
     * exception lançada deve ser uma RunTime (sem necessidade de ser tratada).
     * 
     * @param e
     */
    public static void rethrow(Exception e) {
        // Runtime exceptions are rethrown unchanged and checked ones are wrapped, so this method
        // never returns normally.
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        } else {
            throw new RuntimeException(e);
        }
    }

    /**
     * Obtem a 1a causa da exception (o throwable passado n pode ser nulo) seria
     * o erro original da exception. Varre todas as causas e retorna o erro mais
     * interno que fez a exception ser lancada. Se esse erro eh nulo, entao
     * retorna a propria exception.
     * 
     * @param t
     * @return
     */
    public static Throwable getCausaRaiz(Throwable t) {
        // The self-cause check stops at a throwable whose cause is itself.
        if (t.getCause() != null && t.getCause() != t) {
            return getCausaRaiz(t.getCause());
        } else {
            return t;
        }
    }

    /**
     * Gera um identificador alfanumérico, curto e meio sequencial, para
     * facilitar a identificação futura de um digest em log.
     * @return
     */
    public static String gerarCodigoRastreamento() {
        // The result is a six-digit yyMMdd date, a hyphen and the first five uppercase hex
        // characters of a random UUID, 12 characters in all. Codes from the same day can repeat.
        String dataFormatada = DateFormatUtils.format(new Date(), "yyMMdd");
        return dataFormatada + "-" + UUID.randomUUID().toString().toUpperCase().substring(0, 5);
    }

    public static String getResumoRaiz(Throwable t) {
        return getResumoRaiz(t, 10);
    }
    public static String getResumoRaiz(Throwable t, int linhas) {
        Throwable raiz = getCausaRaiz(t);
        String retorno = raiz.toString() + "\n";
        // retorna as primeiras 'linhas' linhas do stack trace
        if (raiz.getStackTrace() != null && raiz.getStackTrace().length > 0) {
            // If linhas is zero or less, count never matches and the whole trace is printed. A
            // trace with no frames gives only the toString line.
            int count = 0;
            for (StackTraceElement e : raiz.getStackTrace()) {
                count++;
                retorno += "     " + e.toString() + "\n";
                if (count == linhas) {
                    retorno += "     (...)";
                    break;
                }
            }
        }
        return retorno;
    }
}
