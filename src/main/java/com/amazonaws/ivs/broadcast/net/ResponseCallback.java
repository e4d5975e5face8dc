/*
 * Receives the outcome of an operation as either a Response or an Exception.
 */
package com.amazonaws.ivs.broadcast.net;

interface ResponseCallback {
    public void onResponse(Response response);
    public void onError(Exception exception);
}
