/*
 * Mixes a decoded audio file into captured audio frames. start opens the file with
 * AudioFileDecoder and sets up a resampler that converts the file's rate and channel count to the
 * capture format, a mixer and a GainProcessor; it then registers this object as a frame listener
 * on the RtcAudioManager host. Each onAudioFrameAvailable call decodes and resamples until enough
 * bytes are buffered, mixes them into the frame in place at micVolume and musicVolume, keeps the
 * leftover bytes, and forwards the frame to frameListener. Setup, teardown, pause and resume run
 * as posts on a private HandlerThread, and the instance monitor guards the state they share with
 * the frame callback.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.media.AudioFormat;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.mixing.AudioMixingController;
import com.qiniu.droid.rtc.mixing.AudioMixingListener;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.GainProcessor;
import com.qiniu.droid.rtc.utils.Logger;
import com.qiniu.droid.rtc.utils.SharedLibraryNameHelper;

import java.io.IOException;
import java.nio.ByteBuffer;

public class RTCAudioMixingManager extends AudioMixingController implements QNAudioFrameListener {
    private static final String TAG = "RTCAudioMixingManager";

    /**
     * Set once when the class loads, from loading the native mix library; if that failed, start
     * logs an error and does nothing.
     */
    private static final boolean mixAvailable;

    static {
        mixAvailable = SharedLibraryNameHelper.getInstance().loadAmixLibrary();
    }

    /**
     * start sets PREPARING, a mixed decoded buffer sets PLAYING, and open, resampler or IO
     * failures set ERROR. A state of STOPPED turns later stopMixing posts into no-ops, and INVALID
     * or STOPPED suppress the completed and stopped callbacks.
     */
    private enum MixingState {INVALID, PREPARING, PLAYING, PAUSED, RESUMED, STOPPED, ERROR}

    private Handler handler;
    private AudioMixingListener mixingListener;
    private QNAudioFrameListener frameListener;
    private AudioFileDecoder decoder;
    private QNAudioFormat audioFormat;
    private RTCAudioMixer mixer;
    private RTCAudioTransformer transformer;
    /**
     * Holds resampled file audio between frames: the bytes from position to limit are data not yet
     * mixed. start sets the limit to 0 so the buffer begins empty.
     */
    private ByteBuffer resampledBuffer;
    private ByteBuffer tempBuffer;
    /**
     * Bytes per second of decoded audio (rate × channels × bytes per sample); it is used only as a
     * ratio against outputFrameSize.
     */
    private int sourceFrameSize;
    private int outputFrameSize;
    /**
     * Read without the lock in onAudioFrameAvailable as a fast exit, then checked again under the
     * lock.
     */
    private volatile boolean isMixing = false;
    private MixingState state = MixingState.INVALID;
    /**
     * Set once the file yields no data and no loop remains; the frame callback then calls
     * stopMixing(true) so the listener gets onCompleted.
     */
    private volatile boolean inputExhausted = false;
    private volatile boolean ducked = false;
    private volatile float micVolume = 1.f;
    private volatile float playVolume = 1.f;
    private volatile float musicVolume = 1.f;
    private volatile float duckedVolume = 1.f;

    private GainProcessor gainProcessor;

    private long mixerHandle = 0L;
    private long transformerHandle = 0L;
    /**
     * loopCount is the total number of plays, and -1 means forever. Example: with loopCount 3, the
     * first two ends of file raise loopsPlayed to 1 and 2 and seek back each time; the third makes
     * it 3, which is not below 3, so input ends.
     */
    private int loopCount = 0;
    private int loopsPlayed = 0;

    private RtcAudioManager mixingHost;

    public RTCAudioMixingManager(QNAudioFormat format, RtcAudioManager mixHost) {
        audioFormat = format;
        mixingHost = mixHost;
        HandlerThread handlerThread = new HandlerThread("RTCAudioMixingManager");
        handlerThread.start();
        // A dedicated looper thread, so decoder setup and teardown never run on the caller's
        // thread.
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Quits the looper from inside a posted task, so tasks posted before release still run first.
     * Afterwards handler is null, so no call that posts work may follow.
     */
    public void release() {
        handler.post(() -> {
            handler.getLooper().quit();
            handler = null;
        });
    }

    public void register() {
        mixingHost.addAudioFrameListener(this);
    }

    public void unregister() {
        mixingHost.removeAudioFrameListener(this);
    }

    public void start(String path, int loopTimes) {
        if (!mixAvailable) {
            Logger.error(TAG, "audio mix module is not available !!!");
            return;
        }

        // stop only posts its teardown, but the setup below is posted to the same handler after
        // it, so teardown always finishes before the new mix is prepared.
        stop();

        handler.post(() -> {
            register();
            synchronized (RTCAudioMixingManager.this) {
                loopCount = loopTimes;
                inputExhausted = false;
                state = MixingState.PREPARING;
                if (mixingListener != null) {
                    mixingListener.onPreparing();
                }
                // Objects released by a preceding stop are recreated here, and the new decoder is
                // given the current listener so its own events reach the same listener.
                if (decoder == null) {
                    decoder = new AudioFileDecoder();
                    if (mixingListener != null) {
                        decoder.setListener(mixingListener);
                    }
                }
                if (mixer == null) {
                    mixer = new RTCAudioMixer();
                }
                mixerHandle = mixer.init(2048);
                try {
                    // On open failure this sets ERROR and returns without notifying the listener;
                    // the frame callback keeps returning early because isMixing is false.
                    if (!decoder.open(path)) {
                        isMixing = false;
                        state = MixingState.ERROR;
                        return;
                    }
                    MediaFormat format = decoder.getFormat();
                    if (transformer == null) {
                        transformer = new RTCAudioTransformer();
                    }
                    if (format != null) {
                        int recordSampleRate = audioFormat.getSampleRate();
                        int recordChannelCount = audioFormat.getChannels();
                        int decodeSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        int decodeChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        int bitsPerSample = audioFormat.getBitsPerSample();
                        int bytesPerSample = bitsPerSample / 8;
                        // Example: a 44100 Hz stereo file with 16-bit capture gives 44100 × 2 × 2
                        // = 176400 bytes per second. bytesPerSample comes from the capture format
                        // and is used for both sides.
                        sourceFrameSize = decodeSampleRate * decodeChannelCount * bytesPerSample;
                        outputFrameSize = recordSampleRate * recordChannelCount * bytesPerSample;
                        transformerHandle = transformer.init(
                                /*srcSampleRate*/ decodeSampleRate,
                                /*srcChannels*/ decodeChannelCount,
                                /*srcBitsPerSample*/ bitsPerSample,
                                /*dstSampleRate*/ recordSampleRate,
                                /*dstChannels*/ recordChannelCount,
                                /*dstBitsPerSample*/ bitsPerSample);
                        Logger.info(TAG, "decodeSampleRate: " + decodeSampleRate + " decodeChannelCount: " + decodeChannelCount + " recordSampleRate: " + recordSampleRate + " recordChannelCount: " + recordChannelCount);

                        gainProcessor = new GainProcessor();
                        // Mono capture selects a mono output mask and anything else selects
                        // stereo; the starting volume follows a ducking state set before start.
                        if (gainProcessor.init(recordSampleRate, recordChannelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)) {
                            gainProcessor.start();
                            if (ducked) {
                                gainProcessor.setVolume(duckedVolume);
                            } else {
                                gainProcessor.setVolume(playVolume);
                            }
                        }
                    }
                    // A result of -1 from the resampler init is reported as error 22001 both to
                    // the listener and to the platform event channel.
                    if (transformerHandle == -1) {
                        isMixing = false;
                        state = MixingState.ERROR;
                        if (mixingListener != null) {
                            mixingListener.onError(22001);
                        }
                        QNRTCNative.platformErrorHappened(new PlatformEvent.EventSDKError(22001, "Resampler init failed"));
                        return;
                    }
                    // Scales the decoder's largest buffer to capture-format bytes, takes how many
                    // such buffers reach 2048, and allocates twice that. Example: an 8192-byte max
                    // at 44100 Hz stereo into 48000 Hz mono gives 8192/176400×96000 ≈ 4458,
                    // ceil(2048/4458) = 1, so the capacity is 8916.
                    int outputBufferSize = toOutputFrameSize(decoder.getMaxOutputBufferSize());
                    int tempFramesPerFrame = (int) Math.ceil(2048.0 / outputBufferSize);
                    resampledBuffer = ByteBuffer.allocateDirect(outputBufferSize * tempFramesPerFrame * 2);
                    // A limit of 0 with position 0 means no resampled data yet, so the first frame
                    // callback starts decoding at once.
                    resampledBuffer.limit(0);
                    Logger.debug(TAG, "ResampledFrames cap:" + resampledBuffer.capacity());
                    // The frame callback begins mixing only from this point.
                    isMixing = true;
                } catch (IOException e) {
                    Logger.error(TAG, "io exception when set file path.");
                    state = MixingState.ERROR;
                    if (mixingListener != null) {
                        mixingListener.onError(22003);
                    }
                    QNRTCNative.platformErrorHappened(new PlatformEvent.EventSDKError(22003, "IO exception when set file path"));
                    isMixing = false;
                }
            }
        });
    }

    public void stop() {
        stopMixing(false);
    }

    /**
     * fromComplete chooses onCompleted over onStopped. Either one is sent only if the state was
     * neither INVALID nor STOPPED, so a stop before any start stays silent.
     */
    public void stopMixing(boolean fromComplete) {
        handler.post(() -> {
            if (state == MixingState.STOPPED) {
                return;
            }
            if (decoder != null) {
                // Signalled before taking the lock, which the frame callback may hold while it
                // reads from the decoder.
                decoder.requestStop();
            }
            unregister();
            synchronized (RTCAudioMixingManager.this) {
                if (decoder != null) {
                    decoder.release();
                    decoder = null;
                }
                if (transformer != null) {
                    transformer.destroy(transformerHandle);
                    transformer = null;
                }
                if (mixer != null) {
                    mixer.destroy(mixerHandle);
                    mixer = null;
                }
                if (resampledBuffer != null) {
                    resampledBuffer.clear();
                    resampledBuffer = null;
                }
                if (tempBuffer != null) {
                    tempBuffer.clear();
                    tempBuffer = null;
                }
                if (gainProcessor != null) {
                    gainProcessor.release();
                    gainProcessor = null;
                }
                loopsPlayed = 0;
                loopCount = 0;
                isMixing = false;
                if (mixingListener != null) {
                    if (!(state == MixingState.INVALID || state == MixingState.STOPPED)) {
                        if (fromComplete) {
                            mixingListener.onCompleted();
                        } else {
                            mixingListener.onStopped();
                        }
                    }
                }

                state = MixingState.STOPPED;
            }
        });
    }

    /**
     * Only clears isMixing and reports onPaused; the decoder position and buffered resampled data
     * are kept, so resume continues from the same point.
     */
    public void pause() {
        handler.post(() -> {
            synchronized (RTCAudioMixingManager.this) {
                if (!isMixing) {
                    Logger.warn(TAG, "Audio mixing is not started!");
                    return;
                }
                isMixing = false;
                state = MixingState.PAUSED;
                if (mixingListener != null) {
                    mixingListener.onPaused();
                }
            }
        });
    }

    public void resume() {
        handler.post(() -> {
            synchronized (RTCAudioMixingManager.this) {
                // Resume is accepted only from PAUSED; while paused, the frame callback cannot
                // move the state to PLAYING because isMixing is false.
                if (state != MixingState.PAUSED) {
                    Logger.warn(TAG, "Audio mixing is not paused!");
                    return;
                }
                isMixing = true;
                state = MixingState.RESUMED;
                if (mixingListener != null) {
                    mixingListener.onResumed();
                }
            }
        });
    }

    public long getCurrentPosition() {
        if (decoder != null) {
            return decoder.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Out-of-range values are logged and ignored. While ducked, the new value is only stored and
     * is applied when ducking ends.
     */
    public void setPlayVolume(float volume) {
        if (volume < 0 || volume > 1) {
            Logger.error(TAG, "Invalid playing volume : " + volume);
        } else {
            playVolume = volume;
            if (!ducked && gainProcessor != null) {
                gainProcessor.setVolume(playVolume);
            }
        }
    }

    /**
     * Each volume is checked on its own, so one invalid value doesn't block the other; the next
     * mix call reads both.
     */
    public void setMixingVolumes(float micVolume, float musicVolume) {
        if (micVolume < 0 || micVolume > 1) {
            Logger.error(TAG, "Invalid microphone mixing volume : " + micVolume);
        } else {
            this.micVolume = micVolume;
        }

        if (musicVolume < 0 || musicVolume > 1) {
            Logger.error(TAG, "Invalid music mixing volume : " + musicVolume);
        } else {
            this.musicVolume = musicVolume;
        }
    }

    public long getDuration() {
        if (decoder != null) {
            return decoder.getDurationUs();
        }
        return 0;
    }

    public void seekTo(long seekToTime) {
        if (decoder != null) {
            decoder.seekTo(seekToTime);
        }
    }

    /**
     * Also passes the listener to a live decoder; a decoder created later receives it in start.
     */
    public void setEventListener(AudioMixingListener listener) {
        mixingListener = listener;
        if (decoder != null) {
            decoder.setListener(listener);
        }
    }

    /**
     * Switching ducking swaps the gain between duckedVolume and playVolume; this class never
     * changes duckedVolume from 1.
     */
    public void setDucked(boolean ducked) {
        this.ducked = ducked;
        if (this.ducked && gainProcessor != null) {
            gainProcessor.setVolume(duckedVolume);
        } else if (!this.ducked && gainProcessor != null) {
            gainProcessor.setVolume(playVolume);
        }
    }

    @Override
    public void onAudioFrameAvailable(ByteBuffer audioData, int size, int bitsPerSample, int sampleRate, int numberOfChannels) {
        // Unlocked fast check that skips locking when nothing is playing; it is repeated under the
        // lock because stopMixing can null these fields in between.
        if (decoder == null || mixer == null || transformer == null || !isMixing) {
            return;
        }

        synchronized (RTCAudioMixingManager.this) {
            if (decoder != null && mixer != null && transformer != null && isMixing) {
                // Decodes until the buffered data covers the frame. Example: a 1920-byte frame
                // with 500 bytes buffered keeps decoding until at least 1920 remain.
                while (resampledBuffer.remaining() < size) {// 确保 resampledBuffer 有足够长度的数据进行 mix 操作
                    if (decoder == null) {
                        return;
                    }
                    ByteBuffer outputBuffer = decoder.readOutputBuffer();
                    // Null means end of file: the loop counter advances and, if loops remain, the
                    // decoder seeks to 0 and reads again.
                    if (outputBuffer == null) {
                        loopsPlayed++;// 新的一轮混音
                        if (loopsPlayed < loopCount || loopCount == -1) {
                            decoder.seekTo(0);// seek 到初始位置再次开始混音逻辑
                            outputBuffer = decoder.readOutputBuffer();
                        }
                    }

                    int transResult;
                    if (outputBuffer != null) {
                        state = MixingState.PLAYING;
                        int outputBytesRemaining = outputBuffer.remaining();// 每次解码产生音频帧大小
                        // tempBuffer is reallocated only when a decoded buffer is larger than its
                        // capacity; otherwise it is cleared and reused.
                        if (tempBuffer == null || tempBuffer.capacity() < outputBytesRemaining) {
                            tempBuffer = ByteBuffer.allocateDirect(outputBytesRemaining);
                        } else {
                            tempBuffer.clear();
                        }
                        tempBuffer.put(outputBuffer);
                        tempBuffer.flip();
                        // Resampled bytes are written after the current limit, and transResult is
                        // how many were added; the limit grows by that amount below.
                        transResult = transformer.resample(transformerHandle, tempBuffer, tempBuffer.position(), outputBytesRemaining, resampledBuffer, resampledBuffer.limit());
                        // When not ducked, gain is applied to the newly resampled music only; when
                        // ducked, it is applied to the mixed frame further down instead.
                        if (!ducked && gainProcessor != null) {
                            gainProcessor.process(resampledBuffer.array(), resampledBuffer.limit(), transResult);
                        }
                        decoder.releaseOutputBuffer();
                    } else {
                        inputExhausted = true;
                        // At end of input the limit is pushed up to the frame size, so the loop
                        // ends and the last frame is mixed with whatever the buffer holds.
                        transResult = size - resampledBuffer.limit();
                    }
                    resampledBuffer.limit(resampledBuffer.limit() + transResult);
                }

                if (mixer != null) {
                    // Mixes size bytes of mic audio and music in place into audioData at its
                    // position, always passing 16 as the sample width whatever bitsPerSample says.
                    mixer.mix(mixerHandle, audioData, audioData.position(), micVolume, resampledBuffer, resampledBuffer.position(), musicVolume, audioData, audioData.position(), 16, size);
                    // Compacts the buffer: unmixed bytes after the first size bytes move to the
                    // front and are flipped so the next frame reads them first. Example: 2400
                    // remaining with size 1920 keeps 480.
                    int leftBytes = resampledBuffer.remaining() - size;// 减去已经 mix 部分后剩余部分数据
                    resampledBuffer.clear();
                    if (leftBytes > 0) {
                        resampledBuffer.put(resampledBuffer.array(), resampledBuffer.arrayOffset() + resampledBuffer.position() + size, leftBytes);
                    }
                    resampledBuffer.flip();
                    // The downstream listener receives the frame after mixing.
                    if (frameListener != null) {
                        frameListener.onAudioFrameAvailable(audioData, size, bitsPerSample, sampleRate, numberOfChannels);
                    }
                }
                if (ducked && gainProcessor != null) {
                    gainProcessor.process(audioData.array(), audioData.arrayOffset() + audioData.position(), size);
                }
                // stopMixing only posts to the handler, so teardown runs after this callback
                // returns and releases the lock.
                if (inputExhausted) {
                    stopMixing(true);
                }
            }
        }
    }

    /**
     * Converts a byte count in the decoded format to the capture format by the ratio of byte
     * rates, truncating toward zero.
     */
    private int toOutputFrameSize(int frameSize) {
        return (int) (1.0 * frameSize / sourceFrameSize * outputFrameSize);
    }

}
