package com.alvozo.util;

import java.awt.geom.Path2D;

/**
 * Path of double coordinates (winding rule, initial capacity in points).
 */
public class GeneralPathDouble extends Path2D.Double {
	public GeneralPathDouble(int rule, int initialCapacity) {
		super(rule, initialCapacity);
	}
}
