package com.alvozo.markup;

import java.awt.Shape;

/**
 * A markup shape that carries a text label.
 */
public interface LabeledShape extends Shape {
	public String getText();
	public void setText(String text);
}
