/*
 * Runs as a bound foreground service. onBind hands out a binder whose prepare call moves the
 * service into the foreground with the caller's notification, and whose getContext returns the
 * service itself as a Context. onUnbind drops the foreground state and removes the notification.
 * So prepare only has effect between binding and unbinding.
 */
package com.amazonaws.ivs.broadcast;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

/**
 * The foreground service in which screen and system audio capture run. The application declares
 * a subclass in its manifest (with foregroundServiceType "mediaProjection") and passes its class
 * to {@code createSystemCaptureSources}, which binds it.
 */
public abstract class SystemCaptureService extends Service {
    /**
     * Every startForeground call uses this one ID, so a second prepare replaces the shown
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 0x5c4e;

    private final IBinder binder = new CaptureBinder();

    private class CaptureBinder extends Binder implements ISystemCaptureService {
        @Override
        public void prepare(Session session, Notification notification) {
            // Below API 26 no notification is required, and none may be given.
            if (notification == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the foreground type must be passed explicitly, and it has to match
                // the type declared for the service.
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public Context getContext() {
            return SystemCaptureService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The capture ends when the session unbinds, and the notification goes with it.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        stopForeground(STOP_FOREGROUND_REMOVE);
        return super.onUnbind(intent);
    }
}
