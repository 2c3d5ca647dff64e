/*
 * The message joins the status code and the reason, for example "HTTP 404 Not Found".
 */
package com.mirorix.rest;

import java.io.IOException;

/**
 * The server answered with an HTTP error status.
 */
public final class HttpException extends IOException {

    public HttpException(int code, String message) {
        super("HTTP " + code + " " + message);
    }
}
