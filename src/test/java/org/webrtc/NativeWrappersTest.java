/*
 * Tests the Java wrappers around native WebRTC pieces without a native library. Each nested
 * @Implements class replaces one wrapper's native methods with static fields the tests set or
 * read, so they choose what the core returns and see what the wrapper passed in. Covered are
 * NoiseSuppressor's error mapping and close-once behaviour, a new core object on each encryptor
 * and decryptor get call, KrispAudioProcessingImpl's disable flag, and IntegerWrapper boxing.
 */
package org.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The wrappers' Java side under Robolectric: a shadowed class is instrumented, its System.loadLibrary
 * is a no-op, and the shadows below play the engine core's native methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeWrappersTest.Ns.class, NativeWrappersTest.Enc.class,
    NativeWrappersTest.Dec.class, NativeWrappersTest.Krisp.class})
public class NativeWrappersTest {
  // Every key handed to the encryptor or decryptor native constructor, in call order; both shadows
  // share it, and the test that reads it clears it first.
  static final List<byte[]> keys = new ArrayList<>();

  @Implements(NoiseSuppressor.class)
  public static class Ns {
    /**
     * What nativeCreateNsInstance reports; false makes the NoiseSuppressor constructor throw.
     */
    static boolean created = true;
    /**
     * Returned by every process call: 0 passes, and the tests map -1 to -3 and other values to
     * exceptions.
     */
    static long code;
    /**
     * Counts native free calls, to show that close reaches the core only once.
     */
    static int freed;
    @Implementation protected static boolean nativeCreateNsInstance(int hz, int mode) { return created; }
    @Implementation protected static long nativeNsProcess(short[] in, short[] out, short len) { return code; }
    @Implementation protected static boolean nativeFreeNsInstance() { return ++freed > 0; }
  }

  @Implements(RTCFrameEncryptor.class)
  public static class Enc {
    /**
     * Returns the running key count, so each call yields a distinct positive handle.
     */
    @Implementation protected static long nativeFrameEncryptor(byte[] key) { keys.add(key); return keys.size(); }
  }

  @Implements(RTCFrameDecryptor.class)
  public static class Dec {
    /**
     * Negative counts keep decryptor handles apart from encryptor ones in the assertions.
     */
    @Implementation protected static long nativeFrameDecryptor(byte[] key) { keys.add(key); return -keys.size(); }
  }

  @Implements(KrispAudioProcessingImpl.class)
  public static class Krisp {
    static boolean disabled;
    @Implementation protected static long nativeKrispGetApm() { return 77; }
    /**
     * Stores the flag so that nativeIsKrispDisabled reads back what was set.
     */
    @Implementation protected static void nativeKrispDisable(boolean disable) { disabled = disable; }
    @Implementation protected static boolean nativeIsKrispDisabled() { return disabled; }
  }

  @Test
  public void noiseSuppressorTurnsCoreCodesIntoErrors() throws Exception {
    Ns.created = true;
    NoiseSuppressor ns = new NoiseSuppressor(16000, NoiseSuppressor.MODE_MILD);
    short[] in = {1, 2};
    Ns.code = 0;
    ns.processAudioFrame(in, new short[2], (short) 2);
    // Each core code maps to a message ending: -1, -2 and -3 have named causes, and any other
    // value is quoted, as in "code = 7".
    long[] codes = {-1, -2, -3, 7};
    String[] ends = {"invalid instance ID", "NULL input array", "NULL output array", "code = 7"};
    for (int i = 0; i < codes.length; i++) {
      Ns.code = codes[i];
      RuntimeException e = assertThrows(RuntimeException.class,
          () -> ns.processAudioFrame(in, new short[2], (short) 2));
      assertTrue(e.getMessage(), e.getMessage().endsWith(ends[i]));
    }
    ns.close();
  }

  @Test
  public void refusedOrClosedSuppressorDoesNoWork() throws Exception {
    Ns.created = false;
    // A refused native create fails the constructor instead of yielding a suppressor with no core
    // instance.
    assertThrows(RuntimeException.class, () -> new NoiseSuppressor(8000, NoiseSuppressor.MODE_MEDIUM));
    Ns.created = true;
    Ns.code = 0;
    Ns.freed = 0;
    NoiseSuppressor ns = new NoiseSuppressor(8000, NoiseSuppressor.MODE_MEDIUM);
    ns.setMode(NoiseSuppressor.MODE_AGGRESSIVE);
    // The second close does nothing (freed stays 1), and afterwards process and setMode throw
    // instead of reaching the core.
    ns.close();
    ns.close();
    assertEquals(1, Ns.freed);
    assertThrows(RuntimeException.class, () -> ns.processAudioFrame(new short[2], new short[2], (short) 2));
    assertThrows(RuntimeException.class, () -> ns.setMode(NoiseSuppressor.MODE_MILD));
  }

  @Test
  public void wrappersHandTheEngineANewCoreObjectEachTime() {
    keys.clear();
    byte[] key = {1, 2};
    FrameEncryptor encryptor = new RTCFrameEncryptor(key);
    FrameDecryptor decryptor = new RTCFrameDecryptor(key);
    // Each get call creates a new core object: encryptor 1, decryptor -2, then encryptor again 3,
    // all from the same key.
    assertEquals(1, encryptor.getNativeFrameEncryptor());
    assertEquals(-2, decryptor.getNativeFrameDecryptor());
    assertEquals(3, encryptor.getNativeFrameEncryptor());
    assertArrayEquals(new byte[][] {key, key, key}, keys.toArray(new byte[0][]));

    KrispAudioProcessingImpl krisp = new KrispAudioProcessingImpl();
    // createNative, reached through the AudioProcessingFactory interface, returns the core's
    // handle unchanged.
    assertEquals(77, ((AudioProcessingFactory) krisp).createNative());
    krisp.KrispDisable(true);
    assertTrue(krisp.IsKrispDisabled());

    // The boxing helpers native code calls.
    assertEquals(42, IntegerWrapper.getIntValue(IntegerWrapper.create(42)));
    // getIntValue unboxes its argument, so a null Integer throws NullPointerException.
    assertThrows(NullPointerException.class, () -> IntegerWrapper.getIntValue(null));
  }
}
