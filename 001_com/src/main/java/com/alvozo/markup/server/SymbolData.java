package com.alvozo.markup.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * The bytes of a symbol as the renderer gives them out, kept so the symbol
 * can be loaded again without its file.
 */
public class SymbolData implements Serializable {
	private byte[] bytes = new byte[0];

	/** Reads the stream to its end and closes it. */
	public void read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
		byte[] buffer = new byte[1024];
		int n;
		try {
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		} finally {
			in.close();
		}
		bytes = out.toByteArray();
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(bytes);
	}
}
