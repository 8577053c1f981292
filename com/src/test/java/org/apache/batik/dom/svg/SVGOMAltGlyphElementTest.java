/*
 * Creates an altGlyph element through batik's SVG DOM implementation. The test checks that the
 * element is the SVGOMAltGlyphElement class and that this class was not loaded from the
 * batik-svg-dom archive. It also checks that glyphRef and format read back as set and that the
 * xlink type attribute is "simple" without being set.
 */
package org.apache.batik.dom.svg;

import static org.junit.Assert.*;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGAltGlyphElement;

/** batik's SVG DOM builds altGlyph elements with the project's SVGOMAltGlyphElement. */
public class SVGOMAltGlyphElementTest {
	@Test
	public void altGlyphThroughSvgDom() throws Exception {
		String ns = SVGDOMImplementation.SVG_NAMESPACE_URI;
		Document doc = SVGDOMImplementation.getDOMImplementation().createDocument(ns, "svg", null);
		Element e = doc.createElementNS(ns, "altGlyph");
		assertSame(SVGOMAltGlyphElement.class, e.getClass());
		// The code source location tells which archive or folder the class was loaded from.
		String from = SVGOMAltGlyphElement.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		assertTrue(from, from.indexOf("batik-svg-dom") < 0);
		SVGAltGlyphElement g = (SVGAltGlyphElement) e;
		g.setGlyphRef("#g1");
		g.setFormat("image/svg+xml");
		assertEquals("#g1", g.getGlyphRef());
		assertEquals("image/svg+xml", g.getFormat());
		assertEquals("altGlyph", e.getLocalName());
		// The test sets no xlink type attribute, yet reading it gives "simple".
		assertEquals("simple", e.getAttributeNS("http://www.w3.org/1999/xlink", "type"));
	}
}
