package norlano.websupport.web.servlet.support;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Body bytes written through getOutputStream or getWriter stay in memory and reach the real
 * response only when materializeBuffer runs, directly or through flushBuffer.
 */
public class HttpResponseWrapper extends HttpServletResponseWrapper {

	/**
	 * Last status given to setStatus, 0 until one is set and again after reset; sendError with
	 * codes other than 403 and 404 leaves it unchanged.
	 */
	private int _status;

	/** Responsável por redirecionar todas as chamadas de escrita */
	private ProxyOutputStreamWriter _proxyWriter;

	/** Stream de saída onde bytes são colocados na memória */
	private InMemoryOutputStream inMemoryOutputStream;

	/** Buffer que é usado para quando o getWriter é chamado */
	private PrintWriter printWriter;

	public HttpResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	@Override
	public void setStatus(int sc) {
		_status = sc;
		super.setStatus(sc);
	}

	@SuppressWarnings(value = "deprecation")
	@Override
	public void setStatus(int sc, String sm) {
		_status = sc;
		super.setStatus(sc, sm);
	}

	public int getStatus() {
		return _status;
	}

	@Override
	public void sendError(int sc) throws IOException {
		// For 403 and 404 only the status is set instead of the container's error, so the response
		// stays open for the body written here.
		if (sc == 403 || sc == 404) {
			this.setStatus(sc);
		} else
			super.sendError(sc);
	}

	@Override
	public void sendError(int sc, String msg) throws IOException {
		if (sc == 403 || sc == 404) {
			this.setStatus(sc, msg);
		} else
			super.sendError(sc, msg);
	}

	@Override
	public void setCharacterEncoding(String charset) {
		boolean charsetMudou = false;

		// Encodings are compared case-insensitively, so going from "utf-8" to "UTF-8" counts as no
		// change.
		charsetMudou |= (this.getCharacterEncoding() != null // charset atual
																// não forem
																// nulo?
				&& charset != null // mudar para não é nullo?
				&& !this.getCharacterEncoding().toLowerCase().equals(charset.toLowerCase())); // então
																								// a
																								// mudança
																								// ocorreu

		charsetMudou |= (this.getCharacterEncoding() != null // se existe
																// charset atual
				&& charset == null); // e se a intenção é mudar para null

		charsetMudou |= (this.getCharacterEncoding() == null // se não possui
																// charset atual
				&& charset != null); // e se a intenção é adicionar o charset
										// mudou

		if (charsetMudou) {
			if (isCommitted()) {
				throw new IllegalStateException(
						"Charset não pode ser mudado pois este cabeçalho já foi enviado para o cliente. ");
			}

			super.setCharacterEncoding(charset);

			try {
				if (_proxyWriter != null) {
					// An existing writer is re-pointed so later text is encoded with the new
					// charset.
					_proxyWriter.renew(getOutputStream(), getCharacterEncoding());
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}

		} else {
			super.setCharacterEncoding(charset);
		}

	}

	@Override
	public void reset() {
		doResetBuffer();
		_status = 0;

		super.reset();
	}

	@Override
	public void resetBuffer() {
		doResetBuffer();

		super.resetBuffer();
	}

	private void doResetBuffer() {
		if (printWriter != null) {
			printWriter.flush();
		}

		if (inMemoryOutputStream != null) {
			inMemoryOutputStream.reset();
		}
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {

		if (inMemoryOutputStream == null) {
			inMemoryOutputStream = new InMemoryOutputStream();
		}

		return inMemoryOutputStream;
	}

	@Override
	public PrintWriter getWriter() throws IOException {

		if (printWriter == null) {
			// Redireciona todos os print's do writer local para os bytes do
			// ouput stream
			_proxyWriter = new ProxyOutputStreamWriter(getOutputStream(), getCharacterEncoding());
			// Gabarita o out com um buffer
			printWriter = new PrintWriter(new BufferedWriter(_proxyWriter));
		}

		return printWriter;
	}

	@Override
	public void flushBuffer() throws IOException {

		// With 403 or 404 the real response is flushed only if the buffer held bytes.
		if (_status == 403 || _status == 404) {
			if (materializeBuffer() > 0) {
				super.flushBuffer();
			}
		} else {
			// Processando todos os bytes (trasnfere de um stream para o outro)
			materializeBuffer();
			super.flushBuffer();
		}

	}

	public int materializeBuffer() throws IOException {

		if (printWriter != null) {
			printWriter.flush();
		}

		// Intermediate Stream
		InMemoryOutputStream mos = (InMemoryOutputStream) getOutputStream();

		// Saca os bytes
		byte[] data = mos.getByteArray();

		if (data.length > 0) {
			// É necessario utilizar super pois se utilizar getOutputStream() ira
			// retornar inMemoryOutputStream
			try {
				super.getOutputStream().write(data);
				super.getOutputStream().flush();
			} catch (EOFException e) {
				// EOF ao escrever na resposta é ignorado
			}
		}

		// Empties the buffer so the same bytes are not written again on the next call.
		doResetBuffer();

		// Number of bytes taken from the buffer; 0 when it was empty.
		return data.length;
	}
}
