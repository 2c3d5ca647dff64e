/*
 * Checked exception whose message joins field and message; for example, field ads and message
 * empty give "ads: empty".
 */
package com.obrinex.rxbase.exceptions;

/**
 * A server answer that could not be turned into parameters; field names the answer.
 */
public final class EcoParametersParsingException extends Exception {

    public EcoParametersParsingException(String message, String field) {
        super(field + ": " + message);
    }
}
