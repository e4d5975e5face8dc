/*
 * An unchecked error that keeps its ErrorType and detail as fields and puts source, error, code
 * and the fatal flag into its message.
 */
package com.amazonaws.ivs.broadcast;

import androidx.annotation.NonNull;

/**
 * Unchecked, so API methods throw it without declaring it. Errors from the native side arrive as
 * instances of this class too.
 */
public class BroadcastException extends RuntimeException {
    private final ErrorType error;
    private final String detail;

    /**
     * @param source the component that raised the error
     * @param error the kind of error
     * @param code the component's own error code
     * @param detail a description of what went wrong
     * @param fatal whether the session or stage can go on after it
     */
    public BroadcastException(String source, ErrorType error, int code, String detail, boolean fatal) {
        // Source, code and fatal survive only in the message. For example, source "src", ERROR,
        // code 3, detail "x" and fatal true give "src: ERROR (3, fatal): x".
        super(source + ": " + error + " (" + code + (fatal ? ", fatal" : "") + "): " + detail);
        this.error = error;
        this.detail = detail;
    }

    @NonNull
    public ErrorType getError() {
        return error;
    }

    public String getDetail() {
        return detail;
    }
}
