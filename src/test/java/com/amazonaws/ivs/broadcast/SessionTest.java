/*
 * Tests Session rules that run in Java, using a TestSession whose release does nothing and a
 * Camera stub that records the rotations it is given. A display rotation change must reach only
 * image devices that say they follow configuration changes. A call from a thread other than the
 * session's either throws ERROR_WRONG_THREAD or, when there is a listener, goes to onError
 * instead. System capture must refuse a missing notification or a class that is not a capture
 * service before it binds anything.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** B4: the session's Java rules that come before the native core (thread, rotation, system capture). */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * A concrete service class that Robolectric can build and the session can be asked to bind.
     */
    public static class CaptureService extends SystemCaptureService {}

    private static class TestSession extends Session {
        TestSession(Context context, SessionListener listener) {
            super(context, listener);
        }

        /**
         * Overridden with an empty body, so releasing the test session does no work.
         */
        @Override
        void releaseImpl(long handle) {}
    }

    /** An image device that records the rotations it is given. */
    private static class Camera extends ImageDevice {
        /**
         * What willRotateOnConfigurationChanges answers; it decides whether display rotations
         * reach this device.
         */
        final boolean follows;
        final List<Float> rotations = new ArrayList<>();

        Camera(boolean follows) {
            this.follows = follows;
        }

        @Override public String getTag() { return "camera"; }
        @Override public Descriptor getDescriptor() { return null; }
        @Override public boolean isValid() { return true; }
        @Override long getHandle() { return 0; }
        @Override int open() { return 0; }
        @Override void invalidate() {}
        @Override void setCheckThread(TypedLambda<Boolean> checkThread) {}
        @Override public void setRotation(float rotation) { rotations.add(rotation); }
        @Override public void rotateOnConfigurationChanges(boolean shouldRotate) {}
        @Override public boolean willRotateOnConfigurationChanges() { return follows; }
        @Override public ImagePreviewView getPreviewTextureView(BroadcastConfiguration.AspectMode aspectMode) { return null; }
        @Override public ImagePreviewSurfaceView getPreviewSurfaceView(BroadcastConfiguration.AspectMode aspectMode) { return null; }
        @Override public ImagePreviewSurfaceTarget getPreviewSurfaceTarget(BroadcastConfiguration.AspectMode aspectMode) { return null; }
        @Override public void setOnFrameCallback(FrameCallback callback) {}
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void displayRotationReachesOnlyDevicesThatFollowIt() {
        TestSession session = new TestSession(context, null);
        Camera follows = new Camera(true);
        Camera fixed = new Camera(false);
        session.addDevice(follows);
        session.addDevice(fixed);

        Display display = context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        // Rotating the default display and then idling the main looper delivers the display change
        // the session watches.
        shadowOf(display).setRotation(Surface.ROTATION_90);
        ShadowLooper.idleMainLooper();

        assertEquals(1, follows.rotations.size());
        // The value must be exactly the radians of ROTATION_90, compared with zero tolerance, and
        // the non-following camera must get nothing.
        assertEquals(ImageDevice.Rotation.ROTATION_90.radians, follows.rotations.get(0), 0);
        assertTrue(fixed.rotations.isEmpty());
    }

    @Test
    public void wrongThreadThrowsWithoutListenerAndIsReportedWithOne() throws Exception {
        List<BroadcastException> reported = new ArrayList<>();
        Session.SessionListener listener = new Session.SessionListener() {
            @Override
            public void onError(BroadcastException exception) {
                reported.add(exception);
            }
        };
        // Both sessions are built on the test thread, one without a listener and one with, and
        // both are then called from another thread.
        TestSession quiet = new TestSession(context, null);
        TestSession heard = new TestSession(context, listener);
        List<BroadcastException> thrown = new ArrayList<>();
        Thread other = new Thread(() -> {
            try {
                quiet.listAttachedDevices();
            } catch (BroadcastException e) {
                thrown.add(e);
            }
            // This call is outside the try, so the counts below hold only if the error goes to
            // onError instead of being thrown.
            heard.listAttachedDevices();
        });
        other.start();
        other.join();

        assertEquals(1, thrown.size());
        assertEquals(ErrorType.ERROR_WRONG_THREAD, thrown.get(0).getError());
        assertEquals(1, reported.size());
        assertEquals(ErrorType.ERROR_WRONG_THREAD, reported.get(0).getError());
    }

    @Test
    public void systemCaptureBindsOnlyACaptureServiceWithANotification() {
        TestSession session = new TestSession(context, null);
        Notification notification = new Notification.Builder(context, "capture").build();
        // what the session gets when the service connects: a binder that brings the service to
        // the foreground with the notification, until it is unbound
        CaptureService service = Robolectric.buildService(CaptureService.class).create().get();
        // The binder from onBind is what the session receives when it connects. prepare with a
        // notification must put the service in the foreground, and unbinding must take it out.
        ISystemCaptureService binder = (ISystemCaptureService) service.onBind(new Intent());
        assertSame(service, binder.getContext());
        binder.prepare(null, notification);
        assertSame(notification, shadowOf(service).getLastForegroundNotification());
        service.onUnbind(new Intent());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A null notification, or a class that is not a SystemCaptureService, must each throw
        // ERROR_INVALID_PARAMETER; the check after the loop shows neither call bound a service.
        for (Runnable r : new Runnable[] {
                () -> session.createSystemCaptureSources(new Intent(), CaptureService.class, null, null),
                () -> session.createSystemCaptureSources(new Intent(), Service.class, notification, null) }) {
            try {
                r.run();
                fail("accepted");
            } catch (BroadcastException e) {
                assertEquals(ErrorType.ERROR_INVALID_PARAMETER, e.getError());
            }
        }
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());

        // the connection then runs on the main looper, where the native core makes the sources
        session.createSystemCaptureSources(new Intent(), CaptureService.class, notification, null);
        // Only the valid call binds, and it does so through the session's own serviceConnection
        // field.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(session.serviceConnection));
    }
}
