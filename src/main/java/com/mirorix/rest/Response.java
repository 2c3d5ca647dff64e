/*
 * Wraps the byte array without copying it, and body().bytes() hands out that same array, so
 * changing it changes this Response.
 */
package com.mirorix.rest;

/**
 * A successful answer: its body's bytes.
 */
public final class Response {

    private final Body body;

    Response(byte[] bytes) {
        this.body = new Body(bytes);
    }

    public Body body() {
        return body;
    }

    public static final class Body {

        private final byte[] bytes;

        private Body(byte[] bytes) {
            this.bytes = bytes;
        }

        public byte[] bytes() {
            return bytes;
        }
    }
}
