/*
 * Gives every test one lazily built TLS setup and a polling helper. The first serverContext call
 * creates a CA and a server certificate, writes the CA into the trust store file, and returns the
 * SSLContext the test servers use. Any test that opens HTTPS must therefore call it before the
 * code under test builds its client. await lets background work complete by draining the main
 * looper between checks.
 */
package com.zenvonix.faceoff.callcenter;

import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLContext;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The https side of the test runs: a test CA, written to the trust store that the run names
 * (javax.net.ssl.trustStore in the pom), and a certificate it signs for service.example and for
 * rtc-log.qos.invalid (the 004 log collector).
 */
public final class ServiceTls {
    /**
     * Cached for the JVM, so the CA in the trust store file and the certificate the servers
     * present always belong together.
     */
    private static SSLContext serverContext;

    /**
     * Synchronized so that two first calls cannot write two different CAs to the file.
     */
    public static synchronized SSLContext serverContext() throws Exception {
        if (serverContext == null) {
            HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
            HeldCertificate server = new HeldCertificate.Builder()
                    .addSubjectAlternativeName("service.example").addSubjectAlternativeName("rtc-log.qos.invalid")
                    .signedBy(ca).build();
            KeyStore trust = KeyStore.getInstance("PKCS12");
            // Loading with null gives an empty store, so the file ends up trusting only this CA
            // and is overwritten on each JVM's first call.
            trust.load(null, null);
            trust.setCertificateEntry("ca", ca.certificate());
            // Both trust store properties must be set by the run; a missing one makes the stream
            // or the toCharArray call fail.
            try (OutputStream out = new FileOutputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                trust.store(out, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
            }
            // The server presents its own certificate with the CA certificate as its chain.
            serverContext = new HandshakeCertificates.Builder()
                    .heldCertificate(server, ca.certificate()).build().sslContext();
        }
        return serverContext;
    }

    /** Runs the main looper until the condition gives a value (not null, not false), 10 s at most. */
    public static <T> T await(Callable<T> condition) throws Exception {
        // 500 tries with 20 ms sleeps make the 10 s limit, not counting the time spent idling and
        // checking.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            // Any non-null, non-Boolean value counts as ready, so callers can wait for and receive
            // the object itself.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private ServiceTls() {
    }
}
