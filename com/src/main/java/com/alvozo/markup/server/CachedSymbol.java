package com.alvozo.markup.server;

import com.alvozo.util.SymbolKey;

import java.io.Serializable;

/**
 * A symbol held by the symbol cache: its key, name, description, its data
 * (from which its layer is rebuilt) and whether its text was changed.
 */
public class CachedSymbol implements Serializable {
	private SymbolKey key;
	private String name;
	private String description;
	private SymbolData data;
	private boolean modified;

	public CachedSymbol(SymbolKey key, String name, String description, SymbolData data) {
		this.key = key;
		this.name = name;
		this.description = description;
		this.data = data;
	}

	public SymbolKey getKey() {
		return key;
	}

	public void setKey(SymbolKey key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public SymbolData getData() {
		return data;
	}

	public void setData(SymbolData data) {
		this.data = data;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}
}
