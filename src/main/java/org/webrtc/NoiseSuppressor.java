/*
 * Wraps a native noise-suppression instance for 16-bit PCM audio frames, loading the native
 * library when the class is first used. The constructor creates the native instance and sets
 * initialized. processAudioFrame requires that flag and maps the native return code to an
 * exception. close frees the native instance and clears the flag, and finalize calls close if the
 * flag is still set.
 */
package org.webrtc;

/**
 * 对麦克风采集的声音，做滤除噪音处理
 *
 */
public class NoiseSuppressor {

    static {
        // Runs once when the class is initialized, so the native methods below are bound before
        // any constructor runs.
        System.loadLibrary("jingle_peerconnection_so");
    }

    /**
     * Mode values to pass as the constructor's mode argument.
     */
    public static int MODE_MILD = 0;
    public static int MODE_MEDIUM = 1;
    public static int MODE_AGGRESSIVE = 2;
    int samplingFrequency;
    boolean initialized = false;

    public NoiseSuppressor(int samplingFrequency, int mode) {
        this.samplingFrequency = samplingFrequency;
        // A false result leaves initialized false and the constructor throws, so no object is
        // handed back.
        initialized = nativeCreateNsInstance(samplingFrequency, mode);
        if (!initialized) {
            throw new RuntimeException("failed to create org.webrtc.NoiseSuppressor");
        }
    }

    public void setMode(final int mode) throws Exception {
        if (initialized != true) {
            throw new RuntimeException("setMode() called on an unprepared NS instance.");
        }

        long errorCode = 0;
        if (errorCode != 0) {
            throw new RuntimeException("setMode() failed, code = " + errorCode);
        }
    }

    public void processAudioFrame(final short[] audioFrameIn, short[] audioFrameOut, final short audioFrameLength) throws Exception {
        if (initialized != true) {
            throw new RuntimeException("processAudioFrame() called on an unprepared NS instance.");
        }

        // The native long result is narrowed to int for the switch: 0 means success, -1 to -3 name
        // specific failures, and any other value reaches default.
        int errorCode = (int) nativeNsProcess(audioFrameIn, audioFrameOut, audioFrameLength);
        switch (errorCode) {
            case 0:
                // all is well
                break;
            case -1:
                throw new RuntimeException("processAudioFrame() failed due to invalid instance ID");
            case -2:
                throw new RuntimeException("processAudioFrame() failed due to NULL input array");
            case -3:
                throw new RuntimeException("processAudioFrame() failed due to NULL output array");
            default:
                throw new RuntimeException("processAudioFrame() failed due to unknown error, code = " + errorCode);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if (initialized) {
            close();
        }
    }

    /**
     * Close this object to reclaim the resource used.
     */
    public void close() {
        if (initialized) {
            nativeFreeNsInstance();
            // Clearing the flag makes later close or finalize calls skip the free, and makes later
            // processAudioFrame calls throw.
            initialized = false;
        }
    }

    private static native boolean nativeCreateNsInstance(int samplingFrequency, int mode);

    private static native long nativeNsProcess(short[] audioPCMFrame, short[] out, short len);

    private static native boolean nativeFreeNsInstance();
}
