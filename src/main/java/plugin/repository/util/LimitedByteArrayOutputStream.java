package plugin.repository.util;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream that holds at most limit bytes: a write past the limit throws
 * LimitOverException.
 */
public class LimitedByteArrayOutputStream extends ByteArrayOutputStream {

	private final int limit;

	public LimitedByteArrayOutputStream(int limit) {
		this.limit = limit;
	}

	@Override
	public synchronized void write(int b) {
		checkLimit(1);
		super.write(b);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) {
		checkLimit(len);
		super.write(b, off, len);
	}

	private void checkLimit(int len) {
		if (count + len > limit) {
			throw new LimitOverException("Size over " + limit + " bytes");
		}
	}
}
