package com.sun.image.codec.jpeg;

/**
 * Stand-in for the old JDK JPEG codec's encode parameters (com.sun.image.codec.jpeg.JPEGEncodeParam).
 * Only the quality setting the project uses.
 */
public class JPEGEncodeParam {

    float quality = 0.75f;

    JPEGEncodeParam() {
    }

    /**
     * @param quality         0.0 (smallest) to 1.0 (best)
     * @param forceBaseline   ignored: javax.imageio writes baseline tables anyway
     */
    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = quality;
    }
}
