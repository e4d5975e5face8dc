package com.amazonaws.ivs.broadcast;

import android.util.Log;

import androidx.annotation.NonNull;

import com.amazonaws.ivs.broadcast.experiments.ExperimentData;

/**
 * Enums and nested classes give each constant a fixed code, so reordering constants never changes
 * what a configuration encodes.
 */
@SuppressWarnings("unused") // public API
public class BroadcastConfiguration {
    /**
     * The aspect mode to use when rendering input sources onto the mixer canvas.
     */
    @SuppressWarnings("unused")
    public enum AspectMode {
        /**
         * Center the crop, with fit/cover being calculated by the ratio of the aspect mismatch of
         * the input source to the mixer canvas.
         */
        NONE(0),
        /**
         * Center the crop, with fit/cover being determined by fit
         */
        FIT(1),
        /**
         * Center the crop, with fit/cover being determined by fill
         */
        FILL(2),
        ;
        /**
         * Each mode's explicit code stays fixed if constants are reordered, unlike ordinal().
         */
        public final int value;

        AspectMode(int value) {
            this.value = value;
        }
    }

    /**
     * The sample rate, in hertz (Hz), to use for the mixer's audio output.
     */
    @SuppressWarnings("unused")
    public enum AudioSampleRate {
        /**
         * 8 kHz
         */
        RATE_8000(8000),
        /**
         * 16 kHz
         */
        RATE_16000(16000),
        /**
         * 22.05 kHz
         */
        RATE_22050(22050),
        /**
         * 24 kHz
         */
        RATE_24000(24000),
        /**
         * 44.1 kHz
         */
        RATE_44100(44100),
        /**
         * 48 kHz
         */
        RATE_48000(48000),
        /**
         * 88.2 kHz
         */
        RATE_88200(88200),
        /**
         * 96 kHz
         */
        RATE_96000(96000),
        ;

        /**
         * The rate is in hertz. For example, RATE_44100 holds 44100.
         */
        final int value;
        AudioSampleRate(int value) {
            this.value = value;
        }
    }

    /**
     * The level that log messages should be output to device logcat.
     */
    @SuppressWarnings("WeakerAccess") // public API
    public enum LogLevel {
        /**
         * These numbers match the android.util.Log priorities DEBUG 3, INFO 4, WARN 5 and ERROR 6.
         */
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARNING(Log.WARN),
        ERROR(Log.ERROR),
        ;

        private final int systemLevel;

        LogLevel(int systemLevel) {
            this.systemLevel = systemLevel;
        }

        /**
         * Package-private access to the Log priority given above.
         */
        int systemLogLevel() {
            return systemLevel;
        }
    }

    private enum AudioCodec { AAC }
    private enum VideoCodec { AVC }

    /**
     * The profile to use when performing automatic bitrate adjustments.
     */
    public enum AutomaticBitrateProfile {
        /**
         * Conservative bitrate increase response to improved network conditions.
         */
        CONSERVATIVE(0),
        /**
         * Fast bitrate increase response to improved network conditions.
         */
        FAST_INCREASE(1),
        ;
        final int value;
        AutomaticBitrateProfile(int value) {
            this.value = value;
        }
    }

    /**
     * Length counts UTF-16 chars, and both ends are inclusive: 1 and 50 pass, while 0 and 51 fail.
     * A null name returns false instead of throwing.
     */
    static boolean validateSlotName(final String name) {
        return name != null && name.length() >= 1 && name.length() <= 50;
    }

    /**
     * A 2D vector to use when specifying a position or size within the mixer canvas.
     */
    public static class Vec2 {
        public float x;
        public float y;
        public Vec2(float x, float y) {
            this.x = x;
            this.y = y;
        }
        Vec2(Vec2 other) {
            x = other.x;
            y = other.y;
        }
        /**
         * Only objects of exactly the same class compare equal. Components are compared with ==,
         * so 0.0f and -0.0f count as equal.
         */
        @Override public boolean equals(Object obj) {
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            } else if (obj == this) {
                return true;
            } else {
                Vec2 rhs = (Vec2)obj;
                return x == rhs.x && y == rhs.y;
            }
        }
        private float[] asArray() {
            return new float[]{ x, y };
        }
    }

    /**
     * A 4D vector to use when specifying a color within the mixer canvas.
     */
    public static class Vec4 {
        public float x;
        public float y;
        public float z;
        public float w;
        public Vec4(float x, float y, float z, float w) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.w = w;
        }
        Vec4(Vec4 other) {
            x = other.x;
            y = other.y;
            z = other.z;
            w = other.w;
        }
        /**
         * Follows the same rules as Vec2.equals: the class must match exactly, and each of the
         * four components is compared with ==.
         */
        @Override public boolean equals(Object obj) {
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            } else if (obj == this) {
                return true;
            } else {
                Vec4 rhs = (Vec4)obj;
                return x == rhs.x && y == rhs.y && z == rhs.z && w == rhs.w;
            }
        }
        /**
         * Lets setFillColor check every component in one loop.
         */
        private float[] asArray() {
            return new float[]{ x, y, z, w };
        }
    }

    /**
     * Audio configuration for a broadcast.
     */
    public static class Audio {
        private int bitrate = 96000;
        // must be 1 or 2.
        private int channels = 2;
        private AudioCodec codec = AudioCodec.AAC;
        private boolean enableCompression = false;
        private AudioSampleRate sampleRate = AudioSampleRate.RATE_48000;

        /**
         * Bitrate for audio stream
         * Must be between 64000 and 160000 bits per second (bps)
         */
        public int getBitrate() { return bitrate; }
        /**
         * The range is 64000..160000 bps inclusive. An out-of-range value throws, and the previous
         * bitrate stays.
         */
        public void setBitrate(int bitrate) {
            if (bitrate >= 64000 && bitrate <= 160000) {
                this.bitrate = bitrate;
            } else {
                throw new IllegalArgumentException("Audio bitrate provided (" + bitrate + ") must be between 64,000 and 160,000");
            }
        }

        @SuppressWarnings({"unused", "JavadocReference"})
        private void setEnableCompression(boolean enableCompression) { this.enableCompression = enableCompression; }
        private boolean getEnableCompression() { return enableCompression; }

        /**
         * Number of channels for audio
         * Must be 1 or 2
         * a value of 1 corresponds to configuring for mono input for audio
         * a value of 2 corresponds to configuring for stereo for audio
         */
        public int getChannels() {
            return channels;
        }

        private AudioCodec getCodec() {
            return codec;
        }

        @SuppressWarnings({"unused", "JavadocReference"})
        private void setCodec(AudioCodec codec) {
            this.codec = codec;
        }

        private AudioSampleRate getSampleRate() {
            return sampleRate;
        }

        @SuppressWarnings({"unused", "JavadocReference"})
        private void setSampleRate(AudioSampleRate sampleRate) {
            this.sampleRate = sampleRate;
        }

        /**
         * Only 1 (mono) or 2 (stereo) pass. A value of 0 or 3 throws, and the old count stays.
         */
        public void setChannels(int channels) {
            if (channels <= 2 && channels >= 1) {
                this.channels = channels;
            } else {
                throw new IllegalArgumentException("Audio channels provided (" + channels + ") must be 1 or 2");
            }
        }

        /**
         * The fields copied here are ints and enum constants, so the copy shares no mutable state
         * with other.
         */
        Audio(Audio other) {
            bitrate = other.bitrate;
            channels = other.channels;
            codec = other.codec;
            sampleRate = other.sampleRate;
        }
        Audio() { }
    }

    /**
     * Video configuration for a broadcast.
     */
    public static class Video {
        /**
         * These are inclusive bounds in bits per second, shared by the initial, min and max
         * bitrate setters. Each setter checks only its own value, so the three are not ordered
         * against one another here. The defaults satisfy 300000 <= 2100000 <= 6000000.
         */
        private static final int MIN_BITRATE = 100000;
        private static final int MAX_BITRATE = 8500000;
        private VideoCodec codec = VideoCodec.AVC;
        private int initialBitrate = 2100000;
        private float keyframeInterval = 2;
        private int maxBitrate = 6000000;
        private int minBitrate = 300000;
        /**
         * The default of 720x1280 is 921,600 pixels, well under the 2,073,600 limit in setSize.
         */
        private Vec2 size = new Vec2(720, 1280);
        private int targetFramerate = 30;
        private boolean useBFrames = true;
        private boolean useAutoBitrate = true;
        private boolean enableTransparency = false;
        private AutomaticBitrateProfile autoBitrateProfile = AutomaticBitrateProfile.CONSERVATIVE;

        /**
         * Initial bitrate for the broadcast in bits per second (bps)
         * Must be between 100000 and 8500000
         */
        public int getInitialBitrate() {
            return initialBitrate;
        }
        /**
         * The check throws before assigning, so a rejected value leaves the previous one in place.
         */
        public void setInitialBitrate(int initialBitrate) {
            if (initialBitrate < MIN_BITRATE || initialBitrate > MAX_BITRATE) {
                throw new IllegalArgumentException("initialBitrate provided (" + initialBitrate + ") must be between " + MIN_BITRATE + " and " + MAX_BITRATE);
            }
            this.initialBitrate = initialBitrate;
        }

        /**
         * Max bitrate for the broadcast in bits per second (bps)
         * Must be between 100000 and 8500000
         */
        public int getMaxBitrate() {
            return maxBitrate;
        }
        public void setMaxBitrate(int maxBitrate) {
            if (maxBitrate < MIN_BITRATE || maxBitrate > MAX_BITRATE) {
                throw new IllegalArgumentException("maxBitrate provided (" + maxBitrate + ") must be between " + MIN_BITRATE + " and " + MAX_BITRATE);
            }
            this.maxBitrate = maxBitrate;
        }

        /**
         * Min bitrate for the broadcast in bits per second (bps)
         * Must be between 100000 and 8500000
         */
        public int getMinBitrate() {
            return minBitrate;
        }
        public void setMinBitrate(int minBitrate) {
            if (minBitrate < MIN_BITRATE || minBitrate > MAX_BITRATE) {
                throw new IllegalArgumentException("minBitrate provided (" + minBitrate + ") must be between " + MIN_BITRATE + " and " + MAX_BITRATE);
            }
            this.minBitrate = minBitrate;
        }


        /**
         * Target framerate for the broadcast in frames per second (FPS)
         * Must be between 10 and 60
         */
        public int getTargetFramerate() {
            return targetFramerate;
        }
        /**
         * Both bounds are inclusive: 10 and 60 are accepted, while 9 and 61 throw.
         */
        public void setTargetFramerate(int targetFramerate) {
            if (targetFramerate < 10 || targetFramerate > 60) {
                throw new IllegalArgumentException("targetFramerate provided (" + targetFramerate + ") must be between 10 and 60");
            }
            this.targetFramerate = targetFramerate;
        }


        /**
         * Distance between keyframes in seconds
         * Must be between 1 and 5
         */
        public float getKeyframeInterval() {
            return keyframeInterval;
        }
        /**
         * The float bounds are inclusive, so fractional intervals such as 2.5 seconds are
         * accepted.
         */
        public void setKeyframeInterval(float keyframeInterval) {
            if (keyframeInterval < 1 || keyframeInterval > 5) {
                throw new IllegalArgumentException("keyframeInterval provided (" + keyframeInterval + ") must be between 1 and 5");
            }
            this.keyframeInterval = keyframeInterval;
        }


        /**
         * Encoded video resolution of the composited output of the mixer.
         * Must be between 160 and 1920 for both width and height and total number of pixels MUST be 2,073,600 or fewer
         */
        public Vec2 getSize() {
            return size;
        }
        /**
         * Wraps the ints in a Vec2 so that both overloads share one validation path.
         */
        public void setSize(int width, int height) {
            setSize(new Vec2(width, height));
        }
        /**
         * Each side must lie in 160..1920 inclusive, and the area must not exceed 1920 * 1080 =
         * 2,073,600 pixels. So 1080x1920 and 1920x1080 pass, but 1920x1200 (2,304,000) is rejected
         * even though both sides are in range. A rejection keeps the previous size. On success,
         * the given Vec2 is stored as is, not copied.
         */
        public void setSize(Vec2 size) {
            if (size.x < 160 ||
                    size.x > 1920 ||
                    size.y < 160 ||
                    size.y > 1920 ||
                    (size.x * size.y) > (1920 * 1080)) {
                throw new IllegalArgumentException("Size width (" + size.x + ") and height (" + size.y + ") must be between 160 and 1920, and total pixels must be fewer than 2,073,600");
            }
            this.size = size;
        }


        /**
         * If this is enabled IVS will use B-Frames in the broadcast.
         * Added complexity to reduce upload bandwidth.
         */
        public boolean isUseBFrames() {
            return useBFrames;
        }
        public void setUseBFrames(boolean useBFrames) {
            this.useBFrames = useBFrames;
        }


        /**
         * If this is enabled IVS will adjust the bitrate of the broadcast automatically based on network conditions.
         */
        public boolean isUseAutoBitrate() {
            return useAutoBitrate;
        }
        public void setUseAutoBitrate(boolean useAutoBitrate) {
            this.useAutoBitrate = useAutoBitrate;
        }

        /**
         * If using automatic bitrate targeting, the profile to use.
         * By default this is set to CONSERVATIVE but FAST_INCREASE will attempt to increase the
         * bitrate at a faster rate towards the network's maximum capacity.
         */
        public AutomaticBitrateProfile getAutoBitrateProfile() { return autoBitrateProfile; }
        public void setAutoBitrateProfile(AutomaticBitrateProfile value) {
            this.autoBitrateProfile = value;
        }

        /**
         * If this is enabled, the mixer canvas will render with alpha support, and the output video will
         * encode with H.264 High Profile.
         */
        public boolean isTransparencyEnabled() {
            return enableTransparency;
        }
        public void enableTransparency(boolean value) { enableTransparency = value; }

        private VideoCodec getCodec() {
            return codec;
        }

        @SuppressWarnings({"unused", "JavadocReference"})
        private void setCodec(VideoCodec codec) {
            this.codec = codec;
        }

        /**
         * Size gets its own Vec2, so the copy and the source never share a mutable vector.
         */
        Video(Video other) {
            codec = other.codec;
            initialBitrate = other.initialBitrate;
            keyframeInterval = other.keyframeInterval;
            maxBitrate = other.maxBitrate;
            minBitrate = other.minBitrate;
            size = new Vec2(other.size);
            targetFramerate = other.targetFramerate;
            useAutoBitrate = other.useAutoBitrate;
            useBFrames = other.useBFrames;
            enableTransparency = other.enableTransparency;
            autoBitrateProfile = other.autoBitrateProfile;
        }
        Video() { }
    }

    /**
     * The configuration of the video and audio mixer for the broadcast.
     */
    public static class Mixer {
        /**
         * An input source and its position on the mixer canvas.
         */
        public static class Slot {
            /**
             * The builder receives a fresh default slot: name "default", FIT aspect, size 720x1280
             * at 0,0, gain 1, and matching canvas size and aspect. The result is whatever op
             * returns.
             */
            public static Slot with(@NonNull Builder<Slot> op) {
                return op.op(new Slot());
            }

            private AspectMode aspect = AspectMode.FIT;
            private Vec4 fillColor = new Vec4(0, 0, 0, 0);
            private float gain = 1;
            private boolean matchCanvasAspectMode = true;
            private boolean matchCanvasSize = true;
            private String name = "default";
            private Vec2 position = new Vec2(0, 0);
            private Device.Descriptor.DeviceType preferredVideoInput = Device.Descriptor.DeviceType.CAMERA;
            private Device.Descriptor.DeviceType preferredAudioInput = Device.Descriptor.DeviceType.MICROPHONE;
            private Vec2 size = new Vec2(720, 1280);
            private float transparency = 0;
            private int zIndex = 0;

            /**
             * The name to uniquely identify this mixer slot. This name must be between 1 and 50
             * characters in length, or IllegalArgumentException will be thrown.
             */
            public String getName() { return name; }
            /**
             * validateSlotName rejects null, empty and over-50-character names before any
             * assignment.
             */
            public void setName(@NonNull String value) {
                if (!validateSlotName(value)) {
                    throw new IllegalArgumentException("name must be between 1 and 50 characters in length");
                }
                name = value;
            }

            /**
             * The size of the mixer slot within the mixer canvas.
             */
            public Vec2 getSize() { return size; }
            /**
             * Clears matchCanvasSize first so the explicit size is used instead of the canvas
             * size. Calling setMatchCanvasSize(true) afterwards switches back.
             */
            public void setSize(Vec2 value) {
                setMatchCanvasSize(false);
                size = value;
            }
            public void setSize(int width, int height) {
                setSize(new Vec2(width, height));
            }

            /**
             * The position for the top-left corner of the mixer canvas.
             */
            public Vec2 getPosition() { return position; }
            public void setPosition(@NonNull Vec2 value) {
                position = value;
            }

            /**
             * The aspect mode for the mixer slot. By default this is `FIT`
             */
            public AspectMode getAspect() { return aspect; }
            /**
             * Like setSize, this turns off matchCanvasAspectMode so the slot's own aspect applies.
             */
            public void setAspect(AspectMode value) {
                setMatchCanvasAspectMode(false);
                aspect = value;
            }

            /**
             * The fill color to use when adding the source to the scene. By default this is
             * 0.0, 0.0, 0.0, 0.0.
             *
             * Note that the components of the color must be between 0 and 1, or an exception will be thrown.
             */
            public Vec4 getFillColor() { return fillColor; }
            /**
             * All four components must be in 0..1 inclusive. The whole vector is checked before
             * assignment, so a single bad component leaves the old color in place.
             */
            public void setFillColor(@NonNull Vec4 value) {
                for (float c : value.asArray()) {
                    if (c < 0 || c > 1) {
                        throw new IllegalArgumentException("All elements in fillColor must be between 0 and 1");
                    }
                }
                fillColor = value;
            }

            /**
             * The audio gain to apply to the source. By default this is 1.0.
             * Note that the gain value must be between 0 and 2, or an exception will be thrown.
             */
            public float getGain() { return gain; }
            /**
             * The range is 0..2 inclusive, with 1 as the default. A rejected value leaves the old
             * gain.
             */
            public void setGain(float value) {
                if (value < 0 || value > 2) {
                    throw new IllegalArgumentException("Gain provided (" + value + ") must be between 0 and 2");
                }
                gain = value;
            }

            /**
             * The transparency to apply to the slot as a number between 0.0 and 1.0, inclusive. Defaults to 0.0.
             * Note that the transparency value must be between 0 and 1, or an exception will be thrown.
             */
            public float getTransparency() { return transparency; }
            /**
             * The range is 0..1 inclusive, with 0 as the default. A rejected value leaves the old
             * transparency.
             */
            public void setTransparency(float value) {
                if (value < 0 || value > 1) {
                    throw new IllegalArgumentException("transparency provided (" + value + ") must be between 0 and 1");
                }
                transparency = value;
            }

            /**
             * The z-index for this mixer slot. By default this is 0. This controls the order different sources
             * appear within the mixer canvas.
             */
            public int getzIndex() {
                return zIndex;
            }
            public void setzIndex(int zIndex) { this.zIndex = zIndex; }

            /**
             * Get or set the preferred device type to use for this slot. The device type must
             * match the device descriptor type specified in InputSource that the slot is assigned to.
             */
            public Device.Descriptor.DeviceType getPreferredVideoInput() { return preferredVideoInput; }
            public void setPreferredVideoInput(Device.Descriptor.DeviceType value) {
                preferredVideoInput = value;
            }
            public Device.Descriptor.DeviceType getPreferredAudioInput() { return preferredAudioInput; }
            public void setPreferredAudioInput(Device.Descriptor.DeviceType value) {
                preferredAudioInput = value;
            }

            /**
             * Runs the builder on this slot itself, not on a copy.
             */
            public Slot changing(@NonNull Builder<Slot> op) { return op.op(this); }

            public boolean getMatchCanvasSize() {
                return matchCanvasSize;
            }
            public void setMatchCanvasSize(boolean value) {
                matchCanvasSize = value;
            }

            public boolean getMatchCanvasAspectMode() {
                return matchCanvasAspectMode;
            }
            public void setMatchCanvasAspectMode(boolean value) {
                matchCanvasAspectMode = value;
            }

            // Default constructor for the Builder
            Slot() { }

            /**
             * Vectors are copied into new objects so the slot copy can be edited without touching
             * the source. The name String is immutable and can be shared.
             */
            Slot(Slot other) {
                aspect = other.aspect;
                fillColor = new Vec4(other.fillColor);
                gain = other.gain;
                matchCanvasAspectMode = other.matchCanvasAspectMode;
                matchCanvasSize = other.matchCanvasSize;
                name = other.name;
                position = new Vec2(other.position);
                preferredVideoInput = other.preferredVideoInput;
                preferredAudioInput = other.preferredAudioInput;
                size = new Vec2(other.size);
                transparency = other.transparency;
                zIndex = other.zIndex;
            }
        }

        /**
         * Builds a new array of slot copies. Adding to or editing slots in the copy therefore
         * leaves the source mixer's array and slots unchanged.
         */
        Mixer(Mixer other) {
            slots = new Slot[other.slots.length];
            for (int i = 0; i < other.slots.length; ++i) {
                slots[i] = new Slot(other.slots[i]);
            }
            canvasAspectMode = other.canvasAspectMode;
        }
        Mixer() { }

        public static Mixer with(@NonNull Builder<Mixer> op) {
            return op.op(new Mixer());
        }

        /**
         * The initial slots that should be configured.
         */
        public Slot[] slots = { new Slot() };

        /**
         * The aspect mode for the mixer canvas. By default this is `FIT`
         */
        public AspectMode getCanvasAspectMode() { return canvasAspectMode; }
        public void setCanvasAspectMode(AspectMode value) {
            canvasAspectMode = value;
        }
        private AspectMode canvasAspectMode = AspectMode.FIT;

        /**
         * Edits this mixer in place, unlike BroadcastConfiguration.changing.
         */
        public Mixer changing(@NonNull Builder<Mixer> op) { return op.op(this); }
    }

    public static class AutoReconnect {
        public boolean getEnabled() {
            return enabled;
        }
        public void setEnabled(boolean value) {
            enabled = value;
        }
        private boolean enabled = false;

        AutoReconnect() { }
        AutoReconnect(AutoReconnect other) {
            enabled = other.enabled;
        }
    }

    public static class Network {
        private boolean useIpv6 = false;

        /**
         * Enables ipv6 direct connections. If CNAME is known to have IPv6 (AAAA) entries
         * and this option is enabled, the client will connect directly via IPv6 addresses.
         */
        public void setUseIPv6(boolean enabled) {
            useIpv6 = enabled;
        }

        public boolean isUseIPv6() {
            return useIpv6;
        }
    }

    public Audio audio = new Audio();
    public Video video = new Video();
    public Mixer mixer = new Mixer();
    public Network network = new Network();
    public AutoReconnect autoReconnect = new AutoReconnect();

    /**
     * Log level reported for messages logged to logcat. Can be changed at any point, and will take effect immediately.
     */
    public LogLevel logLevel = Logging.isVerbose() ? LogLevel.DEBUG : LogLevel.ERROR;

    public ExperimentData[] getExperiments() {
        return experiments;
    }
    public void setExperiments(ExperimentData[] value) {
        experiments = value;
    }
    /**
     * Defaults to an empty array rather than null. getExperiments is null only if setExperiments
     * stored null.
     */
    private ExperimentData[] experiments = {};

    boolean isStageBroadcaster = false;

    /**
     * Audio, video, mixer, network and autoReconnect become new objects, so edits to the copy leave
     * the source alone. The experiments array is assigned by reference, so both configurations
     * share its elements.
     */
    BroadcastConfiguration(BroadcastConfiguration other) {
        audio = new Audio(other.audio);
        video = new Video(other.video);
        mixer = new Mixer(other.mixer);
        network.setUseIPv6(other.network.isUseIPv6());
        autoReconnect = new AutoReconnect(other.autoReconnect);
        logLevel = other.logLevel;
        experiments = other.experiments;
        isStageBroadcaster = other.isStageBroadcaster;
    }

    public BroadcastConfiguration() {
    }

    /**
     * Runs the builder on a copy, so this configuration is never changed. The result is whatever
     * op returns.
     */
    public BroadcastConfiguration changing(@NonNull Builder<BroadcastConfiguration> op) {
        return op.op(new BroadcastConfiguration(this));
    }

    /**
     * The builder starts from all defaults: 720x1280 video at 30 FPS with a 2.1 Mbps initial
     * bitrate, 48 kHz stereo AAC audio at 96 kbps, and one default mixer slot.
     */
    public static BroadcastConfiguration with(@NonNull Builder<BroadcastConfiguration> op) {
        return op.op(new BroadcastConfiguration());
    }
}
