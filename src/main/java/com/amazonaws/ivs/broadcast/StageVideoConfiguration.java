package com.amazonaws.ivs.broadcast;

import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

/**
 * Configures the settings for a stage video stream.
 *
 * A video stream supports:
 *
 * - Bitrate
 * - Framerate
 * - Degradation Preference
 * - Resolution
*/
@RequiresApi(Build.VERSION_CODES.P)
@SuppressWarnings("unused")
public class StageVideoConfiguration {
    /**
     * Bitrates are in bits per second; both bounds are inclusive, so 100,000 and 2,500,000 are
     * accepted.
     */
    private static final int MIN_BITRATE = 100*1000;
    private static final int MAX_BITRATE = 2500*1000;

    private static final int MAX_FRAME_RATE = 30;
    private static final int MIN_FRAME_RATE = 10;

    /**
     * Each side may reach 1280, but MAX_PIXELS still applies: 1280 x 720 and 720 x 1280 pass,
     * while 1280 x 1280 (1,638,400 pixels) fails.
     */
    private static final int MIN_SIZE_DIMENSION = 160;
    private static final int MAX_SIZE_DIMENSION = 1280;
    // Total amount of pixels to allow (1280 x 720).
    private static final int MAX_PIXELS = 1280 * 720;

    /**
     * The defaults are portrait 360 x 640 (230,400 pixels), which fits all size limits. Field
     * initialisers do not go through the setters' checks.
     */
    static final int DEFAULT_FPS = 15;
    static final int DEFAULT_WIDTH = 360;
    static final int DEFAULT_HEIGHT = 640;

    /**
     * Degradation preference, each carrying its native enum value.
     */
    public enum DegradationPreference {
        /**
         * MAINTAIN_FRAMERATE degradation preference
         * @hide
         */
        MAINTAIN_FRAMERATE(1),
        /**
         * MAINTAIN_RESOLUTION degradation preference
         * @hide
         */
        MAINTAIN_RESOLUTION(2),
        /**
         * BALANCED degradation preference
         * @hide
         */
        BALANCED(3);
        /**
         * The number corresponding to the native enum value.
         * @hide
         */
        public final int value;

        /**
         * The value is the number passed to native code, so these numbers must stay in step with
         * it.
         */
        DegradationPreference(final int v) {
            value = v;
        }
    }

    /**
     * Configure simulcast for a stage video stream.
     */
    public static class Simulcast {
        /**
         * Simulcast is on unless the caller turns it off.
         */
        private boolean enable = true;

        /**
         * Whether or not simulcast is enabled
         *
         * @return whether or not simulcast is enabled
         */
        public boolean isEnabled() {
            return enable;
        }

        /**
         * Enables or disables simulcast.
         *
         * @param simulcast whether or not simulcast is enabled
         */
        public void setEnabled(boolean simulcast) {
            this.enable = simulcast;
        }

        Simulcast() {
        }

        /**
         * The copy gets its own Simulcast, so toggling it does not affect the source
         * configuration.
         */
        Simulcast(Simulcast other) {
            this.enable = other.enable;
        }
    }

    private DegradationPreference degradationPreference = DegradationPreference.BALANCED;

    /**
     * Maximum bitrate of video
     */
    private int maxBitrate = 900*1000;

    /**
     * Minimum bitrate of video
     */
    private int minBitrate =  100*1000;

    /**
     * Maximum size of the video output
     */
    private BroadcastConfiguration.Vec2 size = new BroadcastConfiguration.Vec2(DEFAULT_WIDTH, DEFAULT_HEIGHT);

    /**
     * Target framerate of the video
     */
    private int targetFramerate = DEFAULT_FPS;

    /**
     * Starting bitrate (minBitrate)
     */
    private boolean useMinBitrate = false;

    // Defaults to 0, which means not set.
    private int appCameraCaptureFps = 0;

    /**
     * Null means no capture size was chosen.
     */
    @Nullable
    private BroadcastConfiguration.Vec2 appCameraCaptureSize = null;

    // Simulcast defaults to true
    public Simulcast simulcast = new Simulcast();

    /**
     * The preference applied when limited by bandwidth.
     *
     * @return DegradationPreference
     */
    public DegradationPreference getDegradationPreference() {
        return degradationPreference;
    }

    /**
     * Sets a degradation preference when bandwidth constrained.
     *
     * @param degradationPreference preference when bandwidth constrained
     */
    public void setDegradationPreference(DegradationPreference degradationPreference) {
        this.degradationPreference = degradationPreference;
    }

    /**
     * Maximum bitrate (bps)
     *
     * @return maximum bitrate (bps)
     */
    public int getMaxBitrate() {
        return maxBitrate;
    }

    /**
     * Maximum video bit-rate for the sent stream. Must be between 100k and 2,500k.
     *
     * @param bitrate target maximum bit-rate
     */
    public void setMaxBitrate(int bitrate) {
        // Each bound is checked on its own. Nothing here requires minBitrate to be at most
        // maxBitrate.
        if(bitrate > MAX_BITRATE || bitrate < MIN_BITRATE) {
            throw new IllegalArgumentException("bitrate provided ("+bitrate +") must be between 100k and 2,500k");
        }
        maxBitrate = bitrate;
    }

    /**
     * Minimum bitrate (bps)
     *
     * @return minimum bitrate (bps)
     */
    public int getMinBitrate() {
        return minBitrate;
    }

    /**
     * Minimum video bit-rate for the sent stream. Must be between 100k and 2,500k.
     *
     * @param bitrate target minimum bit-rate
     */
    public void setMinBitrate(int bitrate) {
        if(bitrate > MAX_BITRATE || bitrate < MIN_BITRATE) {
            throw new IllegalArgumentException("bitrate provided ("+bitrate +") must be between 100k and 2,500k");
        }
        minBitrate = bitrate;
    }

    /**
     * The target framerate.
     *
     * @return target frames-per-second (fps)
     */
    public int getTargetFramerate() {
        return targetFramerate;
    }

    /**
     * Sets the target framerate. Must be between 10 and 30.
     *
     * @param fps target frames-per-second
     */
    public void setTargetFramerate(int fps) {
        if(fps > MAX_FRAME_RATE || fps < MIN_FRAME_RATE) {
            throw new IllegalArgumentException("framerate provided ("+fps +") must be between 10 and 30");
        }
        targetFramerate = fps;
    }

    /**
     * Represents a maximum size.
     *
     * @return max size allowed
     */
    public BroadcastConfiguration.Vec2 getSize() {
        return this.size;
    }

    /**
     * Sets the maximum size. Each dimension must be within 160 and 1280, and the number of pixels
     * cannot exceed 921,600 (1280 x 720).
     *
     * @param maxSize max size allowed
     */
    public void setSize(BroadcastConfiguration.Vec2 maxSize) {
        // The || chain stops before the multiplication unless both sides are within 160 to 1280.
        // The largest product is then 1,638,400, which fits in an int.
        if(maxSize.x < MIN_SIZE_DIMENSION || maxSize.x > MAX_SIZE_DIMENSION ||
                maxSize.y < MIN_SIZE_DIMENSION || maxSize.y > MAX_SIZE_DIMENSION ||
                maxSize.x*maxSize.y > MAX_PIXELS){
            throw new IllegalArgumentException("width (" + maxSize.x + ") and height (" + maxSize.y + ") must be within 160 and 1280, max pixels cannot exceed 921,600");
        }
        // This stores the caller's object, not a copy.
        size = maxSize;
    }

    /**
     * Specifies whether or not stream starts from the minimum of the range.
     *
     * @param useMinBitrate true uses the minimum of the range as the starting bitrate
     */
    public void useMinBitrate(boolean useMinBitrate) {
        this.useMinBitrate = useMinBitrate;
    }

    /**
     * Query whether starting bitrate is set to minimum.
     * @return true if starting at minimum bitrate
     */
    public boolean isUsingMinBitrate() {
        return this.useMinBitrate;
    }

    /**
     * Sets both the camera capture FPS and the camera capture size at the same time.
     *
     * @param targetFramerate 0 or less leaves it unset, otherwise must be between 10 and 30.
     * @param targetSize null leaves it unset, otherwise width must be 640-1920 and height 360-1080.
     */
    public void setCameraCaptureQuality(int targetFramerate, @Nullable BroadcastConfiguration.Vec2 targetSize) {
        // Any value of 0 or less skips the range check and is stored unchanged as "unset".
        if(targetFramerate > 0 && (targetFramerate > MAX_FRAME_RATE || targetFramerate < MIN_FRAME_RATE))  {
            throw new IllegalArgumentException("FPS provided (" + targetFramerate + ") must be between 10 and 30");
        }
        if(targetSize != null) {
            // The capture size has its own range (640 to 1920 by 360 to 1080) and no pixel cap,
            // unlike the output size limits.
            if (targetSize.x < 640 || targetSize.x > 1920) {
                throw new IllegalArgumentException("width provided for camera capture (" + targetSize.x + ") must be between 640 and 1920");
            }
            if (targetSize.y < 360 || targetSize.y > 1080) {
                throw new IllegalArgumentException("height provided for camera capture (" + targetSize.y + ") must be between 360 and 1080");
            }
        }
        // Both fields are assigned only after every check has passed. A thrown exception leaves
        // the previous values in place.
        appCameraCaptureFps = targetFramerate;
        appCameraCaptureSize = targetSize;
    }

    /**
     * The frame rate used to capture the camera.
     *
     * @return 0 if not set, a value of 10-30 if it is set
     */
    public int getCameraCaptureQualityFps() {
        return appCameraCaptureFps;
    }

    /**
     * The size used to capture the camera.
     *
     * @return null if not set, otherwise between 640 x 360 and 1920 x 1080
     */
    @Nullable
    public BroadcastConfiguration.Vec2 getCameraCaptureQualitySize() {
        return appCameraCaptureSize;
    }

    public StageVideoConfiguration() {
    }

    /**
     * Only Simulcast is copied into a new object. Both Vec2 sizes stay shared with the source.
     */
    public StageVideoConfiguration(StageVideoConfiguration other) {
        this.degradationPreference = other.degradationPreference;
        this.maxBitrate = other.maxBitrate;
        this.minBitrate = other.minBitrate;
        this.size = other.size;
        this.targetFramerate = other.targetFramerate;
        this.useMinBitrate = other.useMinBitrate;
        this.simulcast = new Simulcast(other.simulcast);
        this.appCameraCaptureFps = other.appCameraCaptureFps;
        this.appCameraCaptureSize = other.appCameraCaptureSize;
    }
}
