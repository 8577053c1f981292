package com.alvozo.markup;

import org.jdom.Element;

/**
 * A run of text among the elements of a markup block.
 */
public class TextRun extends MarkupElement {

	public TextRun(Element element) {
		super(element);
	}

	public String getText() {
		return element.getText();
	}

	public void setText(String text) throws Exception {
		element.setText(text);
	}
}
