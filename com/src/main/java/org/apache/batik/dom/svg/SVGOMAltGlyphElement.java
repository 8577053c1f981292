package org.apache.batik.dom.svg;

import org.apache.batik.dom.AbstractDocument;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGAltGlyphElement;

/**
 * This class implements {@link SVGAltGlyphElement}.
 *
 */
public class SVGOMAltGlyphElement
    extends    SVGURIReferenceTextPositioningElement
    implements SVGAltGlyphElement {

    /**
     * The attribute initializer.
     */
    protected static final AttributeInitializer attributeInitializer;
    static {
        // Capacity 4 matches the four defaults added below.
        attributeInitializer = new AttributeInitializer(4);
        // Declares the xlink prefix that the three xlink defaults below are bound to.
        attributeInitializer.addAttribute("http://www.w3.org/2000/xmlns/",
                                          null, "xmlns:xlink",
                                          "http://www.w3.org/1999/xlink");
        attributeInitializer.addAttribute("http://www.w3.org/1999/xlink",
                                          "xlink", "type", "simple");
        attributeInitializer.addAttribute("http://www.w3.org/1999/xlink",
                                          "xlink", "show", "replace");
        attributeInitializer.addAttribute("http://www.w3.org/1999/xlink",
                                          "xlink", "actuate", "onRequest");
    }

    /**
     * Create a new SVGOMAltGlyphElement.
     */
    protected SVGOMAltGlyphElement() {
    }

    /**
     * Creates a new SVGOMAltGlyphElement object.
     *
     * @param prefix The namespace prefix.
     * @param owner The owner document.
     */
    public SVGOMAltGlyphElement(String prefix, AbstractDocument owner) {
        super(prefix, owner);
    }

    /**
     * <b>DOM</b>: Implements {@link Node#getLocalName()}.
     */
    public String getLocalName() {
        // The name is fixed and does not depend on the prefix given to the constructor.
        return "altGlyph";
    }

    /**
     * <b>DOM</b>: Implements {@link
     * SVGAltGlyphElement#getGlyphRef()}.
     */
    public String getGlyphRef() {
        // glyphRef has no namespace, hence the null namespace URI.
        return getAttributeNS(null, "glyphRef");
    }

    /**
     * <b>DOM</b>: Implements {@link
     * SVGAltGlyphElement#setGlyphRef(String)}.
     */
    public void setGlyphRef(String glyphRef) throws DOMException {
        setAttributeNS(null, "glyphRef", glyphRef);
    }

    /**
     * <b>DOM</b>: Implements {@link
     * SVGAltGlyphElement#getFormat()}.
     */
    public String getFormat() {
        // format is also read with a null namespace URI.
        return getAttributeNS(null, "format");
    }

    /**
     * <b>DOM</b>: Implements {@link
     * SVGAltGlyphElement#setFormat(String)}.
     */
    public void setFormat(String format) throws DOMException {
        setAttributeNS(null, "format", format);
    }

    /**
     * Returns the attribute initializer for this element type.
     */
    protected AttributeInitializer getAttributeInitializer() {
        // A single static initializer is shared by every instance of this element.
        return attributeInitializer;
    }

    /**
     * Returns a new uninitialized instance of this object's class.
     */
    protected Node newNode() {
        // The no-argument constructor leaves the prefix and owner document unset.
        return new SVGOMAltGlyphElement();
    }
}
