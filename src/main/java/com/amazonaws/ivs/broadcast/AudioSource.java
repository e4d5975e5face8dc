/*
 * A PCM audio source backed by a native handle, for both system microphones found through
 * AudioManager and user-supplied audio that the app pushes in with appendBuffer. Static helpers
 * turn AudioDeviceInfo entries into Device.Descriptor values, choosing the sample rate and channel
 * count nearest 48000 Hz and stereo. They can also register a listener that reports input devices
 * as they are added or removed. A user source is set up through configure so that its descriptor
 * matches the format of later buffers. statsCallbackLock guards the stats callback in
 * setStatsCallback, invalidate and the main-thread delivery posted by onStats.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.RequiresApi;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Superclass for any device that provides PCM audio.
 * You generally don't need to explicitly create instances of this class.
 */
public class AudioSource extends AudioDevice {

    /**
     * Sets the gain for just this source.
     * @param gain Gain to apply
     */
    @Override
    public synchronized void setGain(Float gain) {
        // Forwards to the native overload with this source's handle. A null gain throws
        // NullPointerException when it is unboxed to float.
        setGain(handle, gain);
    }

    /**
     * Method intentionally does nothing for audio sources.
     */
    @Override
    void setRotation(float rotation) {}

    @Override
    void configure(int channelCount, BroadcastConfiguration.AudioSampleRate sampleRate, AudioDevice.Format format) {
        // Only user-supplied sources can be reconfigured; microphone descriptors keep the values
        // found when the device was discovered.
        if (descriptor.type != Descriptor.DeviceType.USER_AUDIO) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0, "Cannot configure AudioDevice when DeviceType is not USER_AUDIO (type=" + descriptor.type.toString() + ")", false);
        }
        // Only mono or stereo is accepted, so a request for 6 channels throws before native code
        // is reached.
        if (channelCount > 2 || channelCount < 1) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_PARAMETER, 0, "Invalid AudioDevice configuration parameters (channels=" + channelCount + ")", false);
        }
        // The format is sent as its ordinal, so the order of the Format constants must match what
        // native code expects. The descriptor changes only after this call returns, so it never
        // shows a setting that native code rejected by throwing.
        setConfiguration(handle, channelCount, sampleRate.value, format.ordinal());
        descriptor.channelCount = channelCount;
        descriptor.sampleRate = sampleRate.value;
        descriptor.audioFormat = format;
    }

    /**
     * Sends PCM audio buffer of 16-bit integer or 32-bit float values.
     * @param buffer Direct {@link ByteBuffer} holding audio. The buffer must reflect the
     * {@link Device.Descriptor} format for the corresponding USER_AUDIO device.
     * @param byteSize Size of data in byte buffer to use
     * @param timeUs Presentation time for this buffer, in microseconds
     * @return Result of the append, or -1 if the buffer is rejected
     */
    @Override
    public synchronized int appendBuffer(ByteBuffer buffer, long byteSize, long timeUs) {
        // Microphone sources reject pushed buffers with -1 instead of throwing.
        if (descriptor.type != Device.Descriptor.DeviceType.USER_AUDIO) {
            return -1;
        }
        // Non-direct buffers, sizes above the buffer's capacity (not its remaining bytes) and
        // sizes above MaxByteSize all return -1 before native code sees them. For example, 4096
        // bytes in a 2048-byte buffer is rejected.
        if (!buffer.isDirect() || buffer.capacity() < byteSize || byteSize > MaxByteSize)
            return -1;
        return appendBuffer(handle, buffer, byteSize, timeUs);
    }

    /** @hide */
    @Override
    public Device.Descriptor getDescriptor() {
        return descriptor;
    }

    /** @hide */
    @Override
    int open() { return 0; }

    /** @hide */
    @Override
    public boolean isValid() { return true; }

    /** @hide */
    @Override
    public String getTag() {
        return tag;
    }

    /** @hide */
    @Override
    void invalidate() { synchronized (statsCallbackLock) { statsCallback = null; } }

    /** @hide */
    @Override
    public void setStatsCallback(AudioDevice.StatsCallback statsCallback) {
        // Holding the lock keeps a concurrent onStats delivery from seeing a half-updated
        // callback. The hint tells native code whether stats are wanted, and only a non-null
        // callback also triggers closeOtherSourcesAndStart.
        synchronized(statsCallbackLock) {
            this.statsCallback = statsCallback;
            setStatsCallbackHint(handle, statsCallback != null);
            if (statsCallback != null) {
                closeOtherSourcesAndStart(handle);
            }
        }
    }

    /** @hide */
    @Override
    void setCheckThread(TypedLambda<Boolean> runOnMainThread) {}

    @RequiresApi(api = Build.VERSION_CODES.O)
    static AudioDeviceCallback registerDeviceListener(Context context, Handler handler, DevicesChangedCallback callback) {
        // Each event converts its devices through getDescriptor, which drops outputs and
        // unsupported types.
        AudioDeviceCallback cb = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                super.onAudioDevicesAdded(addedDevices);
                ArrayList<Device.Descriptor> descriptors = new ArrayList<>();
                for (AudioDeviceInfo device : addedDevices) {
                    Device.Descriptor desc = getDescriptor(device);
                    if (null != desc) {
                        descriptors.add(desc);
                    }
                }
                // An event whose devices are all dropped, for example one that adds only a
                // speaker, is not reported at all.
                if (descriptors.size() > 0) {
                    callback.devicesAdded(descriptors.toArray(new Device.Descriptor[0]));
                }
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                super.onAudioDevicesRemoved(removedDevices);
                ArrayList<Device.Descriptor> descriptors = new ArrayList<>();
                for (AudioDeviceInfo device : removedDevices) {
                    Device.Descriptor desc = getDescriptor(device);
                    if (null != desc) {
                        descriptors.add(desc);
                    }
                }
                if (descriptors.size() > 0) {
                    callback.devicesRemoved(descriptors.toArray(new Device.Descriptor[0]));
                }
            }
        };
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Callbacks run on the given handler's thread. The returned callback is what
        // unregisterDeviceListener needs to stop them.
        manager.registerAudioDeviceCallback(cb, handler);
        return cb;
    }

    /** @hide */
    AudioSource(Device.Descriptor descriptor, String tag, long impl) {
        this.descriptor = descriptor;
        handle = impl;
        this.tag = tag;
    }

    /** @hide */
    @RequiresApi(api = Build.VERSION_CODES.M)
    static void unregisterDeviceListener(Context context, AudioDeviceCallback cb) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        manager.unregisterAudioDeviceCallback(cb);
    }

    /** @hide */
    AudioSource(String tag, long handle) {
        this.handle = handle;
        Device.Descriptor desc = new Descriptor();
        int userIdx = 999 + userDeviceIndex++; // to avoid conflicts with "-1" for default mic
        // The first user source gets deviceId "999" and urn "audio-input:999", and the next gets
        // "1000", because the static counter is shared by all instances.
        desc.deviceId = Integer.toString(userIdx);
        desc.urn = "audio-input:" + desc.deviceId;
        desc.type = Device.Descriptor.DeviceType.USER_AUDIO;
        desc.position = Device.Descriptor.Position.UNKNOWN;
        desc.streams = new Device.Descriptor.StreamType[] {Descriptor.StreamType.PCM};
        // These defaults (48000 Hz, stereo, INT16) describe the source until configure changes
        // them.
        desc.sampleRate = BroadcastConfiguration.AudioSampleRate.RATE_48000.value;
        desc.channelCount = 2;
        desc.audioFormat = Format.INT16;
        desc.isDefault = false;
        desc.friendlyName = "User-supplied audio";
        descriptor = desc;
        this.tag = tag;
    }

    private static Device.Descriptor[] getAudioDevices(Context context) {
        ArrayList<Device.Descriptor> descriptors = new ArrayList<>();

        Device.Descriptor desc = new Device.Descriptor();
        // The default microphone always comes first, ahead of any listed input devices.
        desc.deviceId = "-1"; // Default system microphone.
        desc.urn = "microphone:" + desc.deviceId;
        desc.type = Device.Descriptor.DeviceType.MICROPHONE;
        desc.position = Device.Descriptor.Position.UNKNOWN;
        desc.sampleRate = BroadcastConfiguration.AudioSampleRate.RATE_48000.value;
        desc.channelCount = 2;
        desc.audioFormat = Format.INT16;
        desc.streams = new Device.Descriptor.StreamType[] {Descriptor.StreamType.PCM};
        desc.isDefault = true;
        desc.friendlyName = "System Primary Mic Device";
        descriptors.add(desc);

        // Below API O, AudioDeviceInfo queries are unavailable, so only the default entry is
        // returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return descriptors.toArray(new Device.Descriptor[0]);
        }

        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        assert manager != null;
        // getDescriptor still filters by type, so only inputs of the handled kinds are added.
        AudioDeviceInfo[] audioDevices = manager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        for (AudioDeviceInfo device : audioDevices) {
            Device.Descriptor newDesc = getDescriptor(device);
            if (null != newDesc) {
                descriptors.add(newDesc);
            }
        }

        return descriptors.toArray(new Device.Descriptor[0]);
    }

    /**
     * Ties go to b, the later element during a reduce. For example, closer(46000, 50000, 48000) is
     * 2000 away either way and returns 50000.
     */
    private static int closer(int a, int b, int v) {
        return Math.abs(a - v) < Math.abs(b - v) ? a : b;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static Device.Descriptor getDescriptor(AudioDeviceInfo device) {
        boolean isInput = device.isSource();
        // Output devices yield null, so callers skip them.
        if (!isInput) {
            return null;
        }
        int[] sampleRates = device.getSampleRates();
        int[] channelCounts = device.getChannelCounts();
        int[] encodings = device.getEncodings();
        // These defaults give the reductions below a first element, since sampleRates[0] would
        // throw on an empty array.
        if (0 == sampleRates.length)
            sampleRates = new int[] { BroadcastConfiguration.AudioSampleRate.RATE_48000.value }; // Assume 48K
        if (0 == channelCounts.length)
            channelCounts = new int [] { 2 };
        if (0 == encodings.length)
            encodings = new int [] { AudioFormat.ENCODING_PCM_16BIT };
        Device.Descriptor desc = new Device.Descriptor();
        desc.deviceId = Integer.toString(device.getId());
        desc.urn = "microphone:" + desc.deviceId;
        // Starting from the first entry, this keeps the rate nearest 48000. For example, {44100,
        // 96000} gives 44100 (3900 away vs 48000 away), and {176400, 192000} gives 176400.
        // Channels {1, 2} give 2, and {6, 8} give 6.
        desc.sampleRate = Arrays.stream(sampleRates).reduce(sampleRates[0], (a,b) -> closer(a, b, BroadcastConfiguration.AudioSampleRate.RATE_48000.value));
        desc.channelCount = Arrays.stream(channelCounts).reduce(channelCounts[0], (a,b) -> closer(a, b, 2));
        // FLOAT32 is chosen if any listed encoding is float; otherwise INT16 is used, whatever
        // else the device lists.
        desc.audioFormat = Arrays.stream(encodings).anyMatch(e -> e == AudioFormat.ENCODING_PCM_FLOAT) ? Format.FLOAT32 : Format.INT16;

        // On API P and later, the urn becomes "microphone:<id>:<address>".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Append the device address to help distinguish individual devices.
            desc.urn += ":" + device.getAddress();
        }

        int deviceType = device.getType();
        Descriptor.Position pos;
        // Only built-in, Bluetooth, USB, wired headset and aux inputs get a position. Every other
        // type returns null and is left out of listings and change events.
        switch (deviceType) {
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                pos = Descriptor.Position.FRONT;
                break;
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                pos = Descriptor.Position.BLUETOOTH;
                break;
            case AudioDeviceInfo.TYPE_USB_HEADSET:
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                pos = Descriptor.Position.USB;
                break;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_AUX_LINE:
                pos = Descriptor.Position.AUX;
                break;
            default:
                // skip others
                return null;
        }
        desc.type = Device.Descriptor.DeviceType.MICROPHONE;
        desc.position = pos;
        desc.streams = new Device.Descriptor.StreamType[] {Descriptor.StreamType.PCM};
        desc.isDefault = false;

        device.getType();
        // The name joins the position, the product name and, on API P and later, the address.
        desc.friendlyName = "Microphone " + pos.toString() + " " + device.getProductName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            desc.friendlyName += " " + device.getAddress();
        }
        return desc;
    }

    private void onStats(float peak, float rms) {
        // The callback is read when the posted task runs, under the lock. A callback cleared by
        // invalidate or setStatsCallback(null) before then is therefore not invoked.
        mainHandler.post(() -> {
            synchronized (statsCallbackLock) {
                if (statsCallback != null) {
                    statsCallback.op(peak, rms);
                }
            }
        });
    }

    /** @hide */
    @Override
    public long getHandle() {
        return handle;
    }

    protected native void setGain(long handle, float gain);
    protected native void setConfiguration(long handle, int channels, int sampleRate, int format);
    protected native int appendBuffer(long handle, ByteBuffer buffer, long length, long aipts);
    private native void setStatsCallbackHint(long handle, boolean active);
    private native void closeOtherSourcesAndStart(long handle);

    // Maximum byte size supported
    private static final long MaxByteSize = 5760000L;
    /**
     * Native handle passed to every native method of this source.
     */
    protected long handle;
    protected final String tag;
    /**
     * Shared counter that gives each user source a distinct id, starting at 999.
     */
    static int userDeviceIndex = 0;
    /**
     * Guarded by statsCallbackLock and invoked only on the main thread.
     */
    protected StatsCallback statsCallback;

    /**
     * Bound to the main looper, so stats callbacks always run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object statsCallbackLock = new Object();

    /**
     * The reference is final, but configure changes its channel count, sample rate and format in
     * place.
     */
    protected final Device.Descriptor descriptor;
}
