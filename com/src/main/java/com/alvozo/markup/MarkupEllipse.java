/*
 * A labeled ellipse: Ellipse2DDouble geometry plus a text string set and read through the
 * LabeledShape accessors, null until setText is called.
 */
package com.alvozo.markup;

import com.alvozo.util.Ellipse2DDouble;

public class MarkupEllipse extends Ellipse2DDouble implements LabeledShape
{
    String text;

    public MarkupEllipse(double x, double y, double width, double height)
    {
        super(x, y, width, height);
    }

    public MarkupEllipse()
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
}
