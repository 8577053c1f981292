package com.alvozo.license;

import java.io.Serializable;

/**
 * A client session asking for a license: its id (the one the session
 * frees the license with) and the product it runs.
 */
public class ClientInfo implements Serializable {
	public int id;
	public Product product;

	/** The client program, whose version a license must cover. */
	public static class Product implements Serializable {
		private String version;

		public Product(String version) {
			this.version = version;
		}

		public String getVersion() {
			return version;
		}
	}

	public ClientInfo(int id, String version) {
		this.id = id;
		this.product = new Product(version);
	}
}
