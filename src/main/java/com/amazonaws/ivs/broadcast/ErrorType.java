/*
 * Four kinds of error: generic, invalid state, invalid parameter and wrong thread.
 */
package com.amazonaws.ivs.broadcast;

/**
 * The kind of error a {@link BroadcastException} reports.
 */
public enum ErrorType {
    ERROR,
    ERROR_INVALID_STATE,
    ERROR_INVALID_PARAMETER,
    ERROR_WRONG_THREAD
}
