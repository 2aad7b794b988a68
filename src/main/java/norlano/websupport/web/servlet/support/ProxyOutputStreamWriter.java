package norlano.websupport.web.servlet.support;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writer que codifica os caracteres no charset informado e os escreve no stream dado. renew
 * aponta para outro stream/charset sem trocar a instância, que continua presa ao PrintWriter.
 */
public class ProxyOutputStreamWriter extends Writer {

	private OutputStreamWriter writer;

	public ProxyOutputStreamWriter(OutputStream out, String charsetName) throws IOException {
		renew(out, charsetName);
	}

	/**
	 * O texto já recebido é descarregado no charset antigo antes da troca; o texto seguinte usa o
	 * novo.
	 */
	public void renew(OutputStream out, String charsetName) throws IOException {
		if (writer != null) {
			writer.flush();
		}
		writer = new OutputStreamWriter(out, charsetName);
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		writer.write(cbuf, off, len);
	}

	@Override
	public void flush() throws IOException {
		writer.flush();
	}

	@Override
	public void close() throws IOException {
		writer.close();
	}

}
