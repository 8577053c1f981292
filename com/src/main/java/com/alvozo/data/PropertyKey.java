package com.alvozo.data;

import java.io.Serializable;

/**
 * Key of one property of one layer: the layer id and the property name.
 */
public class PropertyKey implements Serializable {
	private final String id;
	private final String name;

	public PropertyKey(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public boolean equals(Object o) {
		if (!(o instanceof PropertyKey))
			return false;
		PropertyKey k = (PropertyKey) o;
		return id.equals(k.id) && name.equals(k.name);
	}

	public int hashCode() {
		return id.hashCode() * 31 + name.hashCode();
	}

	public String toString() {
		return id + ":" + name;
	}
}
