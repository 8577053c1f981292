package com.alvozo.markup;

import org.jdom.Element;

/**
 * One element of a markup block, kept on the XML element it was read from,
 * so a change to it shows when the markup document is written again.
 */
public class MarkupElement {
	protected Element element;

	public MarkupElement(Element element) {
		this.element = element;
	}
}
