/*
 * Servlet output stream that keeps every written byte in an in-memory buffer and sends none of it
 * anywhere. Callers read the bytes back with getByteArray and clear them with reset.
 */
package norlano.websupport.web.servlet.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class InMemoryOutputStream extends ServletOutputStream {

	/**
	 * Buffer na memória
	 */
	private ByteArrayOutputStream bos;

	public InMemoryOutputStream() {
		super();
		bos = new ByteArrayOutputStream(1000);
	}

	public void reset() {
		bos.reset();
	}

	/**
	 * Returns a copy, so later writes or resets leave an array already taken unchanged.
	 */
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
	 * Flush and close do nothing, so the buffer stays writable and readable after either call.
	 */
	public void flush() throws IOException {
	}

	public void close() throws IOException {
	}
}
