package org.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Plain JVM: the engine's native library is absent, as on any machine without the device build. */
public class NativeWrappersTest {
  @Test
  public void wrappersReachTheEngineThroughItsTypes() {
    FrameEncryptor encryptor = new RTCFrameEncryptor(new byte[] {1, 2});
    FrameDecryptor decryptor = new RTCFrameDecryptor(new byte[] {1, 2});
    AudioProcessingFactory krisp = new KrispAudioProcessingImpl();
    // Each handle comes from the native core, which is not loaded here.
    assertThrows(UnsatisfiedLinkError.class, encryptor::getNativeFrameEncryptor);
    assertThrows(UnsatisfiedLinkError.class, decryptor::getNativeFrameDecryptor);
    assertThrows(UnsatisfiedLinkError.class, krisp::createNative);

    // The boxing helpers native code calls.
    assertEquals(Integer.valueOf(-7), IntegerWrapper.create(-7));
    assertEquals(42, IntegerWrapper.getIntValue(IntegerWrapper.create(42)));
    assertThrows(NullPointerException.class, () -> IntegerWrapper.getIntValue(null));
  }

  @Test
  public void noiseSuppressorNeedsTheEngineLibraryBeforeAnyInstance() {
    // The static block loads the library before the constructor's native create can run; the class
    // then stays unusable.
    Throwable first = assertThrows(Throwable.class,
        () -> new NoiseSuppressor(16000, NoiseSuppressor.MODE_MILD));
    assertTrue(String.valueOf(first), first instanceof UnsatisfiedLinkError
        || first instanceof NoClassDefFoundError);
    NoClassDefFoundError again = assertThrows(NoClassDefFoundError.class,
        () -> new NoiseSuppressor(16000, NoiseSuppressor.MODE_AGGRESSIVE));
    assertTrue(String.valueOf(again.getCause()),
        String.valueOf(again.getCause()).contains("jingle_peerconnection_so"));
  }
}
