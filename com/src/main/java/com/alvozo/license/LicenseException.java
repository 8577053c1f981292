package com.alvozo.license;

/**
 * Thrown when a license exception occurs.
 *
 */
public class LicenseException extends Exception {

    public LicenseException() {
    }

    public LicenseException(String message) {
        super(message);
    }
}
