package com.alvozo.util;

import java.io.Serializable;

/**
 * Key of a cached symbol: a string such as "name:date".
 */
public class SymbolKey implements Serializable {
	private final String key;

	public SymbolKey(String key) {
		this.key = key;
	}

	public String trim() {
		return key.trim();
	}

	public boolean equals(Object o) {
		return (o instanceof SymbolKey) && key.equals(((SymbolKey) o).key);
	}

	public int hashCode() {
		return key.hashCode();
	}

	public String toString() {
		return key;
	}
}
