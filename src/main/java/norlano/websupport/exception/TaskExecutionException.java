package norlano.websupport.exception;

/**
 * Falha inesperada na execução de uma tarefa agendada. A mensagem
 * leva apenas o código de rastreamento.
 * 
 */
@SuppressWarnings("serial")
public class TaskExecutionException extends BaseException {

    public TaskExecutionException(String message) {
        super(message);
    }
}
