package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;

/**
 * The base class for API Broadcast devices that provide streams, such as microphones and cameras.
 */
public abstract class Device {
    public abstract String getTag();

    public abstract Descriptor getDescriptor();
    public abstract boolean isValid();

    /**
     * Obtain a list of devices attached to and supported by the host device.
     */
    static Device.Descriptor[] listAvailableDevices(Context context) {
        return Device.Descriptor.availableDevices(context);
    }

    /**
     * Native handle that identifies this device to the native side.
     */
    abstract long getHandle();
    abstract int open();
    abstract void invalidate();
    abstract void setRotation(float rotation);
    abstract void setCheckThread(TypedLambda<Boolean> checkThread);

    /**
     * Describes the relevant information regarding a device that can stream.
     */
    public static class Descriptor {
        /**
         * Fields are public and set by the code that builds each descriptor. Which ones are filled
         * depends on the device type.
         */
        public Device.Descriptor.DeviceType type;
        public String deviceId;
        public StreamType[] streams;
        public Position position;
        public String friendlyName;
        public String urn;
        public float rotation;

        public boolean isDefault;

        // A unique ID representing no specific device selected.
        public static final String DEFAULT_ID = "-1";

        /**
         * For cameras, this is the size chosen when the descriptor was built, not necessarily the
         * capture size.
         */
        public int pixelWidth, pixelHeight;

        public int sampleRate;
        public int channelCount;
        public AudioDevice.Format audioFormat;

        /**
         * Each constant carries an explicit code, so reordering constants does not change the
         * code.
         */
        public enum DeviceType {
            UNKNOWN(0),
            CAMERA(1),
            MICROPHONE(2),
            SCREEN(3),
            SYSTEM_AUDIO(4),
            USER_IMAGE(5),
            USER_AUDIO(6);

            private int value;
            DeviceType(int val) {
                value = val;
            }
        };

        /**
         * An enum for the stream types which the device can provide.
         */
        public enum StreamType {
            /** Device will provide audio data in pcm format. */
            PCM(0),
            /** Device will provide video data. */
            IMAGE(1);

            private int value;
            StreamType(int val) {
                value = val;
            }
        }

        /**
         * An enum for the potential locations of a device.
         */
        public enum Position {
            /** A location that is unknown or reserved for non-device sources. */
            UNKNOWN(0),
            /** A device located at the front of the host device. */
            FRONT(1),
            /** A device located at the back of the host device. */
            BACK(2),
            /** A device located remotely, accessed over USB, Bluetooth, etc. */
            USB(3),
            /** A device located remotely, accessed over Bluetooth. **/
            BLUETOOTH(4),
            /** A device located remotely, connected to the line-in of a sound card. **/
            AUX(5);

            private int value;
            Position(int val) {
                value = val;
            }
        };

        public CameraCharacteristics cameraCharacteristics;

        /**
         * Linear scan of streams. It returns false when streams is empty.
         */
        public boolean hasStream(Descriptor.StreamType wants) {
            for (Descriptor.StreamType stream : streams) {
                if (stream == wants) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A descriptor counts as valid only with a non-empty deviceId and at least one stream.
         */
        public boolean isValid() {
            return deviceId.length() != 0 && streams.length > 0;
        }

        static {
            // Loads the native library before listAvailableDevices, which is native, can be
            // called.
            Platform.loadBroadcastLibrary();
        }

        String stageArn;

        /**
         * Gives the enclosing Device access to the private native lookup.
         */
        private static Device.Descriptor[] availableDevices(Context context) {
            return listAvailableDevices(context);
        }

        private static native Device.Descriptor[] listAvailableDevices(Context context);
    }
}
