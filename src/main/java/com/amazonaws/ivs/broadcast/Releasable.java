/*
 * A one-method contract for freeing native resources. The implementations shown return early on
 * repeat calls.
 */
package com.amazonaws.ivs.broadcast;

/**
 * An object that holds native resources until release is called.
 */
public interface Releasable {
    void release();
}
