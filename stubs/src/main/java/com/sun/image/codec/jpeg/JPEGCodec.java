package com.sun.image.codec.jpeg;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the old JDK JPEG codec factory (com.sun.image.codec.jpeg.JPEGCodec), which later
 * JDKs dropped. Only the members the project calls; the work is handed on to javax.imageio.
 */
public class JPEGCodec {

    private JPEGCodec() {
    }

    public static JPEGImageEncoder createJPEGEncoder(OutputStream dest) {
        return new JPEGImageEncoder(dest);
    }

    public static JPEGImageDecoder createJPEGDecoder(InputStream src) {
        return new JPEGImageDecoder(src);
    }
}
