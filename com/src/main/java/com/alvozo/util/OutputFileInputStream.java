/*
 * Wraps a stream and writes a copy of each byte read into a file named at construction, which is
 * opened at once. skip reads the skipped bytes so they reach the file too, and close shuts both
 * streams.
 */
package com.alvozo.util;

import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Input stream that copies every byte read through it to a file.
 */
public class OutputFileInputStream extends FilterInputStream {
	private OutputStream out;

	public OutputFileInputStream(InputStream in, String fileName) throws IOException {
		super(in);
		out = new FileOutputStream(fileName);
	}

	public int read() throws IOException {
		int b = super.read();
		// At end of stream read returns -1, and nothing is written.
		if (b >= 0)
			out.write(b);
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n > 0)
			out.write(b, off, n);
		return n;
	}

	public long skip(long n) throws IOException {
		byte[] buffer = new byte[4096];
		long done = 0;
		while (done < n) {
			// Reads in chunks of at most 4096 bytes: skipping 10000 reads 4096, 4096, then 1808.
			int r = read(buffer, 0, (int) Math.min(buffer.length, n - done));
			if (r < 0)
				break;
			done += r;
		}
		return done;
	}

	public boolean markSupported() {
		return false;
	}

	public void close() throws IOException {
		try {
			super.close();
		} finally {
			out.close();
		}
	}
}
