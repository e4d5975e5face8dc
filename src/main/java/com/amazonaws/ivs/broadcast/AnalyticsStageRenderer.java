/*
 * Adds one more stage callback to the rest: analytics events, each given as a name and JSON text.
 */
package com.amazonaws.ivs.broadcast;

import androidx.annotation.NonNull;

/**
 * A {@link StageRenderer} that also receives the stage's analytics events.
 */
public interface AnalyticsStageRenderer extends StageRenderer {
    void onAnalyticsEvent(@NonNull String eventName, @NonNull String jsonData);
}
