package norlano.websupport.exception;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import org.apache.log4j.spi.ThrowableRenderer;

/**
 * Renders a throwable together with its cause chain, printing the full stack only for the
 * innermost (root) cause and a few lines for each wrapping exception.
 */
public class RootCauseThrowableRenderer implements ThrowableRenderer {

	/**
	 * Number of stack trace lines for a root exception.
	 * <br>
	 * Use {@link #getLineCountForOthers()} for all other exceptions. 
	 *
	 * @return number of lines printed for the root exception
	 */
	protected int getLineCountForRoot() {
		return Integer.MAX_VALUE;
	}
	
	/**
	 * Number of stack trace lines for all other exceptions.
	 * <br>
	 * Use {@link #getLineCountForRoot()} for the root exception.
	 * 
	 * @return number of lines printed for exceptions that are not the root
	 */
	protected int getLineCountForOthers() {
		return 5;
	}
	
	/**
	 * Default implementation simply calls {@link #render(Throwable)}. Override this with care...
	 */
	@Override
	public String[] doRender(Throwable throwable) {
		return render(throwable);
	}
	
	private void printThrowable(PrintWriter pw, Throwable th) {
        pw.println(th.toString());

        Throwable cause = getCause(th);               
        // The root is the innermost exception, the one with no usable cause, so only it gets the
        // root line count.
        int maxStackLines = (cause == null) ? getLineCountForRoot() : getLineCountForOthers();
        
        for (StackTraceElement stElement : th.getStackTrace()) {
            printStackElement(pw, stElement);
            // The count is decremented before the compare, so a limit of 0 or below never reaches
            // zero and all frames are printed.
            if (--maxStackLines == 0) {
            	pw.println("\t(...)");
            	break;
            }
        }

        if (cause != null) {
            pw.println("Caused by:");
            printThrowable(pw, cause);
        }
    }
	
	/**
	 * Only a direct self-reference is filtered out; a null throwable also yields null.
	 */
	private Throwable getCause(Throwable throwable) {
		// Guards against exceptions whose getCause() returns the exception itself
		return (throwable != null && throwable.getCause() != null && throwable.getCause() != throwable)
							? throwable.getCause()
							: null;
	}

    private void printStackElement(PrintWriter pw, StackTraceElement stackTraceElement) {
        pw.print("\tat ");
        pw.println(stackTraceElement.toString());
    }
	
	/**
	 * Renders the throwable and its causes as described on class level, one array
	 * element per output line. The amount of stack lines can be tuned in subclasses by
	 * overriding {@link #getLineCountForRoot()} and {@link #getLineCountForOthers()}.
	 */
	public String[] render(Throwable throwable) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// A null throwable fails at toString before anything is written, which yields an empty
		// array.
		try {
			printThrowable(pw, throwable);
		} catch (RuntimeException ex) {
			// Ignored; whatever was printed so far is returned.
		}
		pw.flush();

		// Now convert the string to log4j-friendly string array 
		LineNumberReader reader = new LineNumberReader(new StringReader(sw.toString()));
		// readLine splits on both \n and \r\n, so multi-line messages become separate entries.
		ArrayList<String> lines = new ArrayList<String>();
		try {
			String line = reader.readLine();
			while (line != null) {
				lines.add(line);
				line = reader.readLine();
			}
		} catch (IOException ex) {
			if (ex instanceof InterruptedIOException) {
				// Restores the interrupt flag that the InterruptedIOException consumed.
				Thread.currentThread().interrupt();
			}
			lines.add(ex.toString());
		}
		
		String[] tempRep = new String[lines.size()];
		lines.toArray(tempRep);
		return tempRep;
	}
}
