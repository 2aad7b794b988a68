/*
 * Servlet output stream that holds written bytes in memory until they are read with getByteArray.
 * Renew discards them by swapping in a new buffer that starts with 5000 bytes of capacity.
 */
package norlano.websupport.web.servlet.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class ProxyByteArrayOutputStream extends ServletOutputStream {

	/**
	 * Buffer na memória
	 */
	private ByteArrayOutputStream bos = null;

	public ProxyByteArrayOutputStream() {
		renew();
	}

	/**
	 * The constructor calls this, so bos is never null; arrays taken earlier are separate copies
	 * and are unaffected.
	 */
	public void renew() {
		bos = new ByteArrayOutputStream(5000);
	}

	public byte[] getByteArray() {
		return bos.toByteArray();
	}

	public void write(int b) throws IOException {
		bos.write(b);
	}

	public void write(byte bytes[]) throws IOException {
		bos.write(bytes);
	}

	public void write(byte bytes[], int off, int len) throws IOException {
		bos.write(bytes, off, len);
	}

	/**
	 * Flush and close are no-ops, so the stream stays usable after them.
	 */
	public void flush() throws IOException {
	}

	public void close() throws IOException {
	}
}
