package norlano.websupport.util;

/**
 * Utilitários de espera.
 */
public class CronometroUtil {

	/**
	 * Dorme pelo número de segundos informado.
	 * 
	 * @return true se dormiu o tempo todo; false se a thread foi interrompida, caso em que a
	 *         interrupção é mantida na thread.
	 */
	public static boolean dormir(int segundos) {
		try {
			Thread.sleep(segundos * 1000L);
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}
}
