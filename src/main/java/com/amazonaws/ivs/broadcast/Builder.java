/*
 * A one-method transform from a value to the value used in its place, so callers can pass a
 * lambda.
 */
package com.amazonaws.ivs.broadcast;

/**
 * Changes the object it is given and returns the result, as used by the {@code with} and
 * {@code changing} methods of {@link BroadcastConfiguration}.
 */
public interface Builder<T> {
    T op(T value);
}
