/*
 * Wraps an IOException from the update server and keeps the HTTP status code, which is put in
 * front of the cause's message and returned by getStatusCode.
 */
package com.fenvetro.jnlp.updater;

import java.io.IOException;

/**
 * The update server answered with an error status
 */
public class HttpResponseException extends IOException {
    private final int statusCode;

    public HttpResponseException(int statusCode, IOException cause) {
        super("HTTP status " + statusCode + ": " + cause.getMessage(), cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
