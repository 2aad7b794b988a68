package norlano.websupport.exception;

/**
 * Compact variant of {@link RootCauseThrowableRenderer}: prints at most 30 stack lines
 * for the root cause and a single line for every wrapping exception.
 */
public class CleanRootCauseThrowableRenderer extends RootCauseThrowableRenderer {

	@Override
	protected int getLineCountForRoot() {
		// Thirty frames for the root cause, one for each wrapping exception.
		return 30;
	}
	
	@Override
	protected int getLineCountForOthers() {
		return 1;
	}
}
