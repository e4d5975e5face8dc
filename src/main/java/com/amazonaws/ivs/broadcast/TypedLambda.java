/*
 * Has a single method, so a lambda or method reference can implement it.
 */
package com.amazonaws.ivs.broadcast;

/**
 * A callback that receives one value.
 */
public interface TypedLambda<T> {
    void op(T value);
}
