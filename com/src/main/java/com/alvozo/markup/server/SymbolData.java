package com.alvozo.markup.server;

import java.io.ByteArrayInputStream;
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
		try {
			bytes = in.readAllBytes();
		} finally {
			in.close();
		}
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(bytes);
	}
}
