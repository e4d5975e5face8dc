package com.amazonaws.ivs.broadcast;

import android.app.Notification;
import android.content.Context;

/**
 * What a Session asks of the bound {@link SystemCaptureService}.
 */
interface ISystemCaptureService {
    /**
     * Brings the service to the foreground with the notification, as screen capture requires.
     */
    void prepare(Session session, Notification notification);

    /**
     * The service's own context, in which the media projection is obtained.
     */
    Context getContext();
}
