package com.alvozo.serverapi;

/**
 * Thrown by a document handler when a request cannot be met; the message
 * says why.
 */
public class APIException extends Exception {

    public APIException(String message) {
        super(message);
    }
}
