/*
 * Loads KeyCodeReader through AppletPage with a page-like window object, then checks how page
 * parameters configure its EncoderManager, how the version and file selection come out, and how
 * page objects registered as listeners get device, progress, badge, frame-sent and notification
 * events. Frame scripts are also loaded from files, paths and strings and run, including a
 * password login. Every callback the page objects receive appends to events, which the tests read
 * back in order. loadOn points the serial port list at a pty and returns only once the encoder is
 * present.
 */
package com.fenvodex.appletEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fenvodex.communication.AbstractCommDevice;
import com.fenvodex.communication.Serial;
import com.fenvodex.communication.Usb;
import com.fenvodex.trames.ByteBufferLogger;
import com.fenvodex.trames.commun.TrameOpenCloseDialog;
import com.fenvodex.trames.communications.TrameEntry;
import com.fenvodex.trames.dataDefinition.encodeur.DataBadge;
import com.fenvodex.trames.encodeur.TrameReadKeySector1356;
import com.fenvodex.trames.encodeur.TrameReadMemory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.junit.Test;

import standin.AppletPage;
import standin.AppletPage.PageObject;

/** KeyCodeReader in its page, and frame scripts, as the page joins them. */
public class KeyCodeReaderTest extends PtyTestBase {

    /**
     * Synchronized because page callbacks arrive on the manager's threads while the test reads the
     * list.
     */
    private final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());

    /**
     * The window object offers both device callbacks and records their first argument.
     */
    private final PageObject window = new PageObject()
            .function("__fdi_device_callback", a -> events.add(a[0]))
            .function("__fdi_device_callback_notify", a -> events.add(a[0]));

    /**
     * Parameters come as name, value pairs, so load("appId", "42") gives {appId=42}; the applet's
     * manager is added for teardown to stop.
     */
    KeyCodeReader load(String... params) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        KeyCodeReader applet = AppletPage.load(map, window);
        managers.add(applet.getEncoderManager());
        return applet;
    }

    KeyCodeReader loadOn(EncoderPty pty) throws Exception {
        System.setProperty(Serial.PORTS_PROPERTY, pty.port);
        KeyCodeReader applet = load();
        await(() -> applet.getEncoderManager().EncoderPresent());
        return applet;
    }

    static String hex(byte[] frame) {
        return ByteBufferLogger.toHexaString(frame);
    }

    @Test
    public void startFollowsTheParameters() throws Exception {
        // The marker file's presence decides the root log level: ALL when it exists, OFF when not.
        File marker = new File("/var/www/fdi_bedev");
        boolean marked = marker.exists();
        EncoderPty pty = pty("42", "fv2000");
        System.setProperty(Serial.PORTS_PROPERTY, pty.port);
        window.function("myCallback", a -> events.add(a[0]));
        // The named callback is called with the applet, checkBadgeEvent false turns checking off,
        // readAllBadge1356 "1" turns reading on, and appId 42 selects the id 42 encoder.
        KeyCodeReader applet = load("callback", "myCallback", "appId", "42", "checkBadgeEvent", "false", "readAllBadge1356", "1");
        assertEquals(marked ? Level.ALL : Level.OFF, Logger.getLogger("").getLevel());
        assertEquals(Collections.singletonList(applet), events);
        EncoderManager em = applet.getEncoderManager();
        assertFalse(em.isCheckBadgeEvent());
        assertTrue(em.isReadAllBadge1356());
        await(() -> em.EncoderPresent() && em.getDeviceSelected().getIdApp() == 42);
        assertTrue(applet.isActive());
        applet.stop();
        assertFalse(applet.isActive());

        // With startManager 0 the manager stays stopped yet the applet is active and reported to
        // the page; a USB port listed afterwards never shows up, because the USB survey was
        // stopped.
        Usb.CTRL_USB.setSurveyEnabled(true);
        KeyCodeReader idle = load("startManager", "0");
        assertFalse(idle.getEncoderManager().isStarted());
        assertTrue(idle.isActive());
        assertSame(idle, events.get(1));
        System.setProperty(Usb.PORTS_PROPERTY, pty.port);
        Thread.sleep(1000);
        for (Usb u : Usb.CTRL_USB.getDevices()) {
            assertFalse("USB survey stopped", u.getPath().equals(pty.port));
        }

        // Only when the marker is absent is it created with its directories, init rerun to see
        // level ALL, then everything removed and the root level set back to INFO.
        if (!marked) {
            boolean made = marker.getParentFile().mkdirs();
            marker.createNewFile();
            try {
                idle.init();
                assertEquals(Level.ALL, Logger.getLogger("").getLevel());
            } finally {
                marker.delete();
                if (made) {
                    marker.getParentFile().delete();
                }
                Logger.getLogger("").setLevel(Level.INFO);
            }
        }
    }

    @Test
    public void versionOutsideAJar() throws Exception {
        // Outside a jar the version is the bare number with no build part.
        assertEquals("1.0.16", new KeyCodeReader().getVersion());
    }

    @Test
    public void selectFileGivesThePathOrNothing() throws Exception {
        KeyCodeReader applet = new KeyCodeReader();
        File chosen = File.createTempFile("firmware", ".bin");
        chosen.deleteOnExit();
        String[] result = new String[1];
        // selectFile blocks on its dialog, so it runs on its own thread; the first item is the
        // filter description and the rest its extensions, here Firmware with two.
        Thread t = new Thread(() -> result[0] = applet.selectFile("Firmware,bin,hex", "nothing"));
        t.start();
        JFileChooser chooser = chooser();
        FileNameExtensionFilter firmware = null;
        for (FileFilter f : chooser.getChoosableFileFilters()) {
            if (f instanceof FileNameExtensionFilter) {
                firmware = (FileNameExtensionFilter) f;
            }
        }
        assertEquals("Firmware", firmware.getDescription());
        assertEquals(2, firmware.getExtensions().length);
        answer(t, () -> {
            chooser.setSelectedFile(chosen);
            chooser.approveSelection();
        });
        assertEquals(chosen.getPath(), result[0]);

        t = new Thread(() -> result[0] = applet.selectFile("Firmware,bin"));
        t.start();
        answer(t, chooser()::cancelSelection);
        // Cancelling the chooser gives an empty string, not null.
        assertEquals("", result[0]);
    }

    /** Acts on the dialog until the thread that shows it ends: an early action may come before the dialog waits. */
    static void answer(Thread t, Runnable action) throws Exception {
        // Repeats the action up to 50 times, joining 100 ms each, so about five seconds.
        for (int i = 0; i < 50 && t.isAlive(); i++) {
            SwingUtilities.invokeAndWait(action);
            t.join(100);
        }
        assertFalse(t.isAlive());
    }

    /**
     * Waits for any showing window holding a JFileChooser, searched through nested containers by
     * collect, and returns the first one found.
     */
    static JFileChooser chooser() throws Exception {
        List<JFileChooser> found = new ArrayList<>();
        await(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing()) {
                    collect(w, found);
                }
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    static void collect(Container c, List<JFileChooser> found) {
        for (Component child : c.getComponents()) {
            if (child instanceof JFileChooser) {
                found.add((JFileChooser) child);
            } else if (child instanceof Container) {
                collect((Container) child, found);
            }
        }
    }

    @Test
    public void pageListenersGetTheEventsAndChooseTheAction() throws Exception {
        EncoderPty pty = pty("0", "fv1324");
        KeyCodeReader applet = loadOn(pty);
        // A mutable holder, so the notification callback can answer STOP in the first run and
        // continue in the second.
        String[] action = {"STOP"};
        PageObject listener = new PageObject()
                .function("trameSent", a -> events.add("sent " + ((TrameEntry) a[0]).getTrame().getMessageType() + " " + a[1]))
                .function("trameNotification", a -> {
                    events.add("notification");
                    return action[0];
                })
                .function("receive", a -> events.add("badge " + ((DataBadge) a[0]).code))
                .function("deviceChange", a -> events.add(a[0]))
                .function("progress", a -> events.add("progress " + a[0]));
        applet.addListeners(listener);
        applet.addDeviceChangeListener(listener);
        // Registering for device changes reports the current device straight away.
        assertTrue(events.contains(applet.getEncoderManager().getDeviceSelected()));
        applet.addProgressUpdateListener(listener);
        // A failed firmware update still reports progress -1.
        assertFalse(applet.getEncoderManager().updateFirmware("/missing/firmware.bin"));
        assertTrue(events.contains("progress -1"));
        // The returned number identifies this registration for removeListener; after removal only
        // the second receive listener gets badge 5678.
        int badges = applet.addReceiveBadgeListener(listener);
        applet.addReceiveBadgeListener(new PageObject().function("receive", a -> events.add("kept " + ((DataBadge) a[0]).code)));
        pty.badge("mifare 1234 ab12 1");
        await(() -> events.contains("badge 1234") && events.contains("JSReceiveBadgeListener"));
        applet.removeListener(badges);
        pty.badge("mifare 5678 ab12 1");
        await(() -> events.contains("kept 5678"));
        assertFalse(events.contains("badge 5678"));

        // A script of two frames: a sector read, then a dialog close.
        AppletTrameEntryManager script = applet.getEncoderManager().getNewTrameEntryManager();
        TrameReadKeySector1356 read = new TrameReadKeySector1356();
        assertTrue(script.loadFromString(hex(read.getRequestFrame()) + "\n" + hex(new TrameOpenCloseDialog().getRequestFrame()), "HEXA"));
        AbstractCommDevice comm = applet.getEncoderManager().getDeviceSelected().getComm();
        events.clear();
        // One status 31 failure on the sector read triggers a notification; STOP ends the run and
        // returns the entry it stopped on.
        pty.badge("fail 31 1");
        TrameEntry stopped = script.run(comm, null);
        assertEquals(TrameReadKeySector1356.TYPE, stopped.getTrame().getMessageType());
        pty.badge("fail 31 1");
        action[0] = "continue";
        // With continue the read is sent again and succeeds, the close frame follows, and the run
        // ends with null, giving the eight events checked below.
        assertNull(script.run(comm, null));
        assertEquals("[JSTrameSentListener, sent 35 false, JSTrameNotificationListener, notification,"
                + " JSTrameSentListener, sent 35 false, JSTrameNotificationListener, notification,"
                + " JSTrameSentListener, sent 35 true, JSTrameSentListener, sent 1 true]", events.toString());
    }

    @Test
    public void scriptsLoadFromEverySourceAndLogIn() throws Exception {
        EncoderPty pty = pty("0", "fv1324", "secret");
        KeyCodeReader applet = loadOn(pty);
        List<String> fails = Collections.synchronizedList(new ArrayList<String>());
        applet.addPasswordFailListener(new PageObject().function("passwordFail", a -> fails.add((String) a[0])));
        List<Object> sent = Collections.synchronizedList(new ArrayList<Object>());
        applet.addTrameSentListener(new PageObject().function("trameSent", a -> sent.add(a[1])));
        File file = File.createTempFile("script", ".hexa");
        file.deleteOnExit();
        String frame = hex(new TrameReadMemory().getRequestFrame());
        // Two copies of the memory frame with a blank line between them.
        Files.write(file.toPath(), (frame + "\n\n" + frame + "\n").getBytes());
        AbstractCommDevice comm = applet.getEncoderManager().getDeviceSelected().getComm();

        AppletTrameEntryManager wrong = applet.getEncoderManager().getNewTrameEntryManager();
        wrong.setPassword("wrong");
        assertTrue(wrong.load(new FileInputStream(file), "HEXA"));
        assertEquals(TrameReadMemory.TYPE, wrong.run(comm, null).getTrame().getMessageType());
        // The wrong password stops the run on the memory frame, and the fail listener gets the hex
        // SHA-256 of the encoder's password.
        assertEquals(Collections.singletonList(ByteBufferLogger.toHexaString(MessageDigest.getInstance("SHA-256").digest("secret".getBytes()))), fails);

        AppletTrameEntryManager script = applet.getEncoderManager().getNewTrameEntryManager();
        script.setPassword("secret");
        assertTrue(script.load(file, "HEXA"));
        assertTrue(script.load(file.getPath(), "HEXA"));
        assertTrue(script.load(file.getPath(), "NONE"));
        assertTrue(script.loadFromString(frame, "HEXA"));
        // An unknown format, a missing file, an empty string and text that isn't hex all make the
        // load return false.
        assertFalse(script.load(file, "XML"));
        assertFalse(script.load(file.getPath() + ".missing", "HEXA"));
        assertFalse(script.loadFromString("", "HEXA"));
        assertFalse(script.loadFromString("not a frame", "HEXA"));
        sent.clear();
        assertNull(script.run(comm, null));
        // the first frame answered 17, the login, the first frame again, then the four others
        assertEquals(Arrays.asList(false, true, true, true, true, true, true), sent);
        // The right password adds no further failure.
        assertEquals(1, fails.size());
    }
}
