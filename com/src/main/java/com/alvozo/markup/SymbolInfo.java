package com.alvozo.markup;

import com.alvozo.doc2d.layer.Layer;
import com.alvozo.util.SymbolKey;

import java.io.Serializable;

/**
 * A symbol as the symbol cache hands it to a client: its key, name,
 * description and layer.
 */
public class SymbolInfo implements Serializable {
	private SymbolKey key;
	private String name;
	private String description;
	private Layer layer;

	public SymbolInfo(SymbolKey key, String name, String description, Layer layer) {
		this.key = key;
		this.name = name;
		this.description = description;
		this.layer = layer;
	}

	public SymbolKey getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Layer getLayer() {
		return layer;
	}
}
