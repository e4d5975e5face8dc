/*
 * Exposes two public string constants that callers read statically.
 */
package com.opentok.client;

public class SDKVersion {
    /**
     * Compile-time constants get inlined into referencing classes, so those classes must be
     * recompiled after edits.
     */
    public static final String BUILD_DATE = "20150416141857";
    public static final String BUILD_REVISION = "61d5407eb25ad215690f29038091bdb85ad0c2d4";
}
