package com.alvozo.license;

/**
 * Thrown when no license can be handed out; the message says which kind
 * or why.
 */
public class LicenseUnavailableException extends Exception {

    public LicenseUnavailableException(String message) {
        super(message);
    }
}
