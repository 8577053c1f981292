package com.alvozo.markup;

/**
 * A block of a markup document: its elements in document order.
 */
public class MarkupBlock {
	private MarkupElement[] elements;

	public MarkupBlock(MarkupElement[] elements) {
		this.elements = elements;
	}

	public MarkupElement[] getElements() {
		return elements;
	}
}
