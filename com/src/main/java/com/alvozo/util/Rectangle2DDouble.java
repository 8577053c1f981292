/*
 * Stores x, y, width and height as four doubles in that order and restores them the same way. The
 * public no-argument constructor, which Externalizable needs, gives an empty rectangle that
 * readExternal then fills in.
 */
package com.alvozo.util;

import java.awt.geom.Rectangle2D;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Rectangle2D.Double that writes its own fields, so a subclass can add its
 * fields after them.
 */
public class Rectangle2DDouble extends Rectangle2D.Double implements Externalizable {
	public Rectangle2DDouble() {
	}

	public Rectangle2DDouble(double x, double y, double width, double height) {
		super(x, y, width, height);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeDouble(x);
		out.writeDouble(y);
		out.writeDouble(width);
		out.writeDouble(height);
	}

	/**
	 * Reads in the order writeExternal wrote.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		x = in.readDouble();
		y = in.readDouble();
		width = in.readDouble();
		height = in.readDouble();
	}
}
