/*
 * Shared by the pty tests: pty() opens an encoder pty and records it, and started() points the
 * serial list at it, then starts a manager and waits until a device is selected. tearDown stops
 * every manager before closing every pty, then clears both port properties so the next test does
 * not see this test's ports.
 */
package com.fenvodex.appletEncoder;

import static org.junit.Assert.assertTrue;

import com.fenvodex.communication.Serial;
import com.fenvodex.communication.Usb;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;

/** Stand-ins on socat ptys, and the managers started on them, closed after each test. */
public abstract class PtyTestBase {

    protected final List<AutoCloseable> opened = new ArrayList<>();

    protected final List<EncoderManager> managers = new ArrayList<>();

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, then checks once more so a timeout fails
     * the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    EncoderPty pty(String... args) throws Exception {
        EncoderPty pty = new EncoderPty(args);
        opened.add(pty);
        return pty;
    }

    /** A started manager that has selected the stand-in on the serial port. */
    EncoderManager started(EncoderPty pty) throws Exception {
        System.setProperty(Serial.PORTS_PROPERTY, pty.port);
        // App ids 0 and 42 cover both kinds of pty the tests open.
        EncoderManager em = new EncoderManager("0,42");
        managers.add(em);
        em.start();
        await(() -> em.getDeviceSelected() != null);
        return em;
    }

    @After
    public void tearDown() throws Exception {
        // Managers are stopped before their ptys go away.
        for (EncoderManager em : managers) {
            em.stop();
        }
        for (AutoCloseable c : opened) {
            c.close();
        }
        System.clearProperty(Serial.PORTS_PROPERTY);
        System.clearProperty(Usb.PORTS_PROPERTY);
    }
}
