package com.amazonaws.ivs.broadcast.experiments;

/**
 * One experiment setting handed to the native core with a {@code BroadcastConfiguration}.
 */
public class ExperimentData {
}
