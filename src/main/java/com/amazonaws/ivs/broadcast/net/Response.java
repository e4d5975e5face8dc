package com.amazonaws.ivs.broadcast.net;

/**
 * A response delivered to a {@link ResponseCallback}.
 */
class Response {
}
