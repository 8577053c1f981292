package com.alvozo.markup;

import org.jdom.Document;

/**
 * The markup read from one file: its blocks and the XML document they
 * belong to.
 */
public class MarkupResult {
	private Document document;
	private MarkupBlock[] blocks;

	public MarkupResult(Document document, MarkupBlock[] blocks) {
		this.document = document;
		this.blocks = blocks;
	}

	public Document getDocument() {
		return document;
	}

	public MarkupBlock[] getBlocks() {
		return blocks;
	}
}
