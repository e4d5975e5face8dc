/*
 * An empty configuration with a package-private constructor that takes no arguments.
 */
package com.amazonaws.ivs.broadcast;

/**
 * The configuration a {@link Stage} hands to the native side when it is created.
 */
class StageConfiguration {
    StageConfiguration() {
    }
}
