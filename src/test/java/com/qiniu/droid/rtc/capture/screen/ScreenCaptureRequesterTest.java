/*
 * Checks on a Robolectric activity that a screen capture permission result is kept only when it
 * carries the request code and is granted. Until then the capturer factory returns null, and it
 * returns a capturer only afterwards.
 */
package com.qiniu.droid.rtc.capture.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.qiniu.droid.rtc.QNScreenCaptureUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureRequesterTest {

    @Test
    public void permissionResultIsKeptOnlyWhenGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No capturer can be made before a granted result has been stored.
        assertNull(ScreenCapturerFactory.createCapturer());

        assertTrue(QNScreenCaptureUtil.requestScreenCapture(activity));
        // The shadow activity records the started request, and no dialog is shown. Its request
        // code is the one the later results must carry.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QNScreenCaptureUtil.SCREEN_CAPTURE_PERMISSION_REQUEST_CODE, request.requestCode);

        Intent data = new Intent();
        // A result with another code (1 here) and a cancelled result with the right code are both
        // refused and store nothing, so the factory still returns null.
        assertFalse(QNScreenCaptureUtil.onActivityResult(1, Activity.RESULT_OK, data));
        assertFalse(QNScreenCaptureUtil.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, data));
        assertNull(ScreenCapturerFactory.createCapturer());
        assertTrue(QNScreenCaptureUtil.onActivityResult(request.requestCode, Activity.RESULT_OK, data));
        assertNotNull(ScreenCapturerFactory.createCapturer());
    }
}
