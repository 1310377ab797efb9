/*
 * Reads bytes from an array window. pos is the next index, count is one past the last readable
 * index, and mark is where reset returns to. Every read, skip and available result is clamped to
 * count.
 */
package java.io;

public class ByteArrayInputStream extends InputStream {
	protected byte buf[];
	protected int pos;
	protected int mark = 0;
	protected int count;

	public ByteArrayInputStream(byte buf[]) {
		this.buf = buf;
		this.pos = 0;
		this.count = buf.length;
	}

	public ByteArrayInputStream(byte buf[], int pos, int length) {
		this.buf = buf;
		this.pos = pos;
		// The end is clamped to the array: buf length 10, pos 4, length 20 gives count 10.
		this.count = Math.min(pos + length, buf.length);
		// Setting mark here makes reset go back to the window start rather than index 0.
		this.mark = pos;
	}

	public synchronized int read() {
		// Masking gives 0 to 255, so -1 only ever means the end.
		return (pos < count) ? (buf[pos++] & 0xff) : -1;
	}

	public synchronized int read(byte b[], int off, int len) {
		if (b == null) {
			throw new NullPointerException();
		} else if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}

		if (pos >= count) {
			return -1;
		}

		// With pos 8, count 10 and len 5, the copy is cut down to 2 bytes.
		if (pos + len > count) {
			len = count - pos;
		}
		if (len <= 0) {
			return 0;
		}
		System.arraycopy(buf, pos, b, off, len);
		pos += len;
		return len;
	}

	public synchronized long skip(long n) {
		if (pos + n > count) {
			n = count - pos;
		}
		// A negative n, or a pos already past count, returns 0 and leaves pos unchanged.
		if (n < 0) {
			return 0;
		}
		pos += n;
		return n;
	}

	public synchronized int available() {
		return count - pos;
	}

	public boolean markSupported() {
		return true;
	}

	public void mark(int readAheadLimit) {
		mark = pos;
	}

	public synchronized void reset() {
		pos = mark;
	}

	public void close() throws IOException {
		super.close();
		super.close();
		super.close();
	}
}
