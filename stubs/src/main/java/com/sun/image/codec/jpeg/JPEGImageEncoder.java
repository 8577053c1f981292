package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for the old JDK JPEG encoder (com.sun.image.codec.jpeg.JPEGImageEncoder): writes a
 * JFIF JPEG through the javax.imageio JPEG writer.
 */
public class JPEGImageEncoder {

    OutputStream dest;
    JPEGEncodeParam param = new JPEGEncodeParam();

    JPEGImageEncoder(OutputStream dest) {
        this.dest = dest;
    }

    /**
     * This stub ignores bi and returns plain defaults, unlike the JDK class, which fits the
     * parameters to the image's colour type.
     */
    public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage bi) {
        return new JPEGEncodeParam();
    }

    public void setJPEGEncodeParam(JPEGEncodeParam param) {
        this.param = param;
    }

    public void encode(BufferedImage bi) throws IOException {
        Iterator writers = ImageIO.getImageWritersByFormatName("jpeg");
        if (!writers.hasNext())
            throw new IOException("No JPEG writer");
        ImageWriter writer = (ImageWriter) writers.next();
        ImageWriteParam iwp = writer.getDefaultWriteParam();
        iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        iwp.setCompressionQuality(param.quality);
        ImageOutputStream ios = ImageIO.createImageOutputStream(dest);
        try {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(bi, null, null), iwp);
        } finally {
            writer.dispose();
            ios.close();
        }
    }
}
