package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the old JDK JPEG decoder (com.sun.image.codec.jpeg.JPEGImageDecoder): reads the
 * JPEG through javax.imageio.
 */
public class JPEGImageDecoder {

    InputStream src;

    JPEGImageDecoder(InputStream src) {
        this.src = src;
    }

    public BufferedImage decodeAsBufferedImage() throws IOException {
        BufferedImage image = ImageIO.read(src);
        if (image == null)
            throw new IOException("Not a JPEG stream");
        return image;
    }
}
