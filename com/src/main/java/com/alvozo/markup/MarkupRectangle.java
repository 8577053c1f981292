/*
 * A labeled rectangle: Rectangle2DDouble geometry plus a text string, which is also carried
 * through externalization after the inherited rectangle fields.
 */
package com.alvozo.markup;

import com.alvozo.util.Rectangle2DDouble;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class MarkupRectangle extends Rectangle2DDouble implements LabeledShape
{
    String text;

    public MarkupRectangle(double x, double y, double width, double height)
    {
        super(x, y, width, height);
    }

    public MarkupRectangle()
    {
        super(0, 0, 0, 0);
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
    	// The superclass fields go first so readExternal can read them back in the same order
    	// before the text.
    	super.writeExternal(out);
    	out.writeObject(text);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    	super.readExternal(in);
    	// The text is read as an object, so a null label written by writeExternal comes back as
    	// null.
    	text = (String)in.readObject();
    }
}
