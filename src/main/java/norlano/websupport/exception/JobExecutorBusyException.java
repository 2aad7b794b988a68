package norlano.websupport.exception;

/**
 * Essa exception eh lancada para informar que o Executor está ocupado,
 * não conseguindo executar um job no momento.
 * 
 */
@SuppressWarnings("serial")
public class JobExecutorBusyException extends BaseException
{
}
