/*
 * Runs EncoderManager against encoders behind socat ptys: device discovery from USB and serial
 * port lists, badge events and their filters, key presence by app id and firmware, Mifare sector
 * reads and writes with retries, firmware loading, raw and named frames, and the manual check
 * dialog. Port lists reach the manager through Usb.PORTS_PROPERTY and Serial.PORTS_PROPERTY, set
 * before it starts or rescans, and plug or unplug on a pty makes the changes it must notice. Most
 * assertions wait through await, which polls for up to ten seconds.
 */
package com.fenvodex.appletEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvodex.communication.Serial;
import com.fenvodex.communication.Usb;
import com.fenvodex.communication.config.CommDeviceConfig;
import com.fenvodex.communication.config.SerialCommDeviceConfig;
import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.ByteBufferLogger;
import com.fenvodex.trames.communications.devices.DeviceConnected;
import com.fenvodex.trames.consts.Protocols;
import com.fenvodex.trames.dataDefinition.commun.DataUndefined;
import com.fenvodex.trames.dataDefinition.encodeur.DataReadMemoryAnswer;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** EncoderManager's jobs, over a socat pty to the encoder stand-in. */
public class EncoderManagerTest extends PtyTestBase {

    /**
     * Raw request frame in hex; genericFramesAndNamedFrames checks what the encoder answers to it.
     */
    static final String OPEN_DIALOG = "02000300010002";

    @Test
    public void startFollowsTheUsbNodeAndTheSerialPorts() throws Exception {
        // Three encoders with app ids 0, 42 and 7; the manager is given only 0 and 42, and the
        // serial pick after the USB one goes is the id 42 device even though the id 7 port is
        // listed first.
        EncoderPty usb = pty("0", "fv1324");
        EncoderPty serial = pty("42", "fv2000");
        EncoderPty other = pty("7", "fv1");
        System.setProperty(Usb.PORTS_PROPERTY, usb.port);
        EncoderManager em = new EncoderManager("0,42");
        managers.add(em);
        List<DeviceConnected> told = Collections.synchronizedList(new ArrayList<DeviceConnected>());
        // Records every device change, null included, so the order of notifications can be
        // checked.
        em.addDeviceChangeListener(told::add);
        em.start();
        await(() -> em.getDeviceSelected() != null);
        assertTrue(em.getDeviceSelected().getComm() instanceof Usb);
        assertTrue(em.EncoderPresent());

        usb.unplug();
        await(() -> !em.EncoderPresent());
        usb.plug();
        // Waiting for the last notification to equal the selection proves the listener was told of
        // the replugged device, not only that it is present.
        await(() -> em.EncoderPresent() && told.get(told.size() - 1) == em.getDeviceSelected());
        // The first notification is null, and a null also comes when the USB encoder is unplugged.
        assertNull(told.get(0));
        assertTrue(told.contains(null));

        System.setProperty(Serial.PORTS_PROPERTY, other.port + "," + serial.port);
        // updateSerials returns true here, once the serial list names the two extra ports.
        assertTrue(em.updateSerials());
        usb.unplug();
        await(() -> em.EncoderPresent() && em.getDeviceSelected().getComm() instanceof Serial);
        assertEquals(42, em.getDeviceSelected().getIdApp());

        usb.plug();
        em.updateUsb();
        serial.unplug();
        // updateSerials is polled until it reports a change and the USB device, plugged again, is
        // chosen over the vanished serial one.
        await(() -> em.updateSerials() && em.getDeviceSelected().getComm() instanceof Usb);
        em.stop();
        assertFalse(em.isStarted());
    }

    @Test
    public void aListedPortThatNoLongerOpensIsDropped() throws Exception {
        EncoderPty pty = pty("0", "fv1324");
        EncoderManager em = started(pty);
        // The connection is closed and the pty removed so that the listed port can no longer be
        // opened.
        em.getDeviceSelected().getComm().close();
        pty.unplug();
        // no device chosen: the first listed one is taken again, and cannot be opened
        em.setDeviceSelected(null);
        assertNull(em.getDeviceSelected());
    }

    @Test
    public void findDeviceInItsThreeFormsAndThePorts() throws Exception {
        EncoderPty pty = pty("42", "fv2000");
        System.setProperty(Serial.PORTS_PROPERTY, pty.port);
        EncoderManager em = new EncoderManager();
        managers.add(em);
        // findDevice(0, 42) returns the pty's device with id 42, while findDevice(5) finds nothing
        // and gives null.
        assertEquals(42, em.findDevice(0, 42).getIdApp());
        assertNull(em.findDevice(5));
        // A 57600 baud serial config, used with and without a protocol to find the same id 42
        // device.
        CommDeviceConfig config = new SerialCommDeviceConfig(57600);
        assertEquals("fv2000", em.findDevice(config, Protocols.FDI, 42).getVersion());
        assertNotNull(em.findDevice(Collections.singletonList(config), null, 42));
        assertTrue(Arrays.asList(em.getListComPort()).contains(pty.port));
        assertTrue(em.canConnect(pty.port));
        // canConnect answers false for a path that does not exist.
        assertFalse(em.canConnect(pty.port + ".missing"));
    }

    @Test
    public void badgeEventsAreFilteredAndCanBeStopped() throws Exception {
        EncoderPty pty = pty("0", "fv1324");
        EncoderManager em = started(pty);
        List<String> badges = Collections.synchronizedList(new ArrayList<String>());
        // the listener reads the badge that came, as a page's receive handler does
        em.addReceiveBadgeListener(b -> badges.add(b.code.getValue() + "/" + b.codeKey.getValue() + "/" + b.color + "/" + b.uc_SAK + "/" + em.readKeySector(0)));
        // Of these four badges only the last, which has code, key and color, is expected at the
        // listener; it shows SAK 8 and a sector 0 of 96 hex zeros, read from inside the listener.
        pty.badge("mifare 00000007");
        pty.badge("mifare 66000123");
        pty.badge("mifare");
        pty.badge("mifare 12345678 ab12 3");
        await(() -> badges.size() == 1);
        assertEquals("12345678/ab12/3/8/" + String.join("", Collections.nCopies(96, "0")), badges.get(0));

        // an answer to a frame comes after the badge event, which is then handled already
        em.setCheckBadgeEvent(false);
        // Badge 1111 comes while badge events are not checked and 2222 while notifyOnData is off,
        // each followed by a frame exchange; only 3333, after both are back on, is expected as the
        // second listener call.
        pty.badge("mifare 1111");
        em.sendGenericTrame(OPEN_DIALOG);
        em.setCheckBadgeEvent(true);
        em.setNotifyOnData(false);
        pty.badge("mifare 2222");
        em.sendGenericTrame(OPEN_DIALOG);
        em.setNotifyOnData(true);
        pty.badge("mifare 3333");
        await(() -> badges.size() == 2);
        assertEquals("3333", badges.get(1).split("/")[0]);
    }

    @Test
    public void keyPresentFollowsAppIdAndFirmware() throws Exception {
        // An id 42 reader on fv2000: keyPresent(true) is false with no badge and true once a 125
        // badge is on, whose code also reaches the listener.
        EncoderPty reader125 = pty("42", "fv2000");
        EncoderManager em = started(reader125);
        List<String> badges = Collections.synchronizedList(new ArrayList<String>());
        em.addReceiveBadgeListener(b -> badges.add(b.code.getValue()));
        assertFalse(em.keyPresent(true));
        reader125.badge("125 00AB12");
        assertTrue(em.keyPresent(true));
        await(() -> badges.contains("00AB12"));
        em.stop();

        EncoderPty encoder = pty("0", "fv1324");
        em = started(encoder);
        em.setReadAllBadge1356(true);
        encoder.badge("mifare 1234");
        assertTrue("format 0: answered by TrameGetBadgeMifare", em.desfirePresent());
        encoder.badge("mifare 1234 ab12 1");
        assertFalse("format 1: falls through to Trame1356Present", em.desfirePresent());
        // Taking the badge off makes keyPresent false again.
        encoder.badge("off");
        assertFalse(em.keyPresent());
        em.stop();

        // On fv1400 a Mifare badge counts as a key but not as DESFire; only a DESFire badge makes
        // desfirePresent true.
        EncoderPty newer = pty("0", "fv1400");
        em = started(newer);
        em.setReadAllBadge1356(true);
        newer.badge("mifare 1234");
        assertTrue(em.keyPresent());
        assertFalse("no TrameGetBadgeMifare past fv1324", em.desfirePresent());
        newer.badge("desfire 04a1b2c3");
        assertTrue(em.desfirePresent());
    }

    @Test
    public void sectorsAreWrittenAndReadWithRetriesOn31And32() throws Exception {
        EncoderPty pty = pty("0", "fv1324");
        EncoderManager em = started(pty);
        // With no card on the encoder, a sector read gives the text ERROR instead of data.
        assertEquals("ERROR", em.readKeySector(1));
        pty.badge("mifare 1234 ab12 1");
        // Blocks of 16, 2 and 1 bytes are read back as one hex string of 32 + 4 + 2 = 38
        // characters; in sector 2 the empty blocks add nothing, giving b0 + b2.
        String b0 = "00112233445566778899aabbccddeeff", b1 = "0102", b2 = "ff";
        assertTrue(em.writeKeySector(1, b0, b1, b2));
        assertEquals(b0 + b1 + b2, em.readKeySector(1));
        assertTrue(em.writeKeySector(2, b0, "", "", "", "", "", "", "", "", "", "", "", "", "", b2));
        assertEquals(b0 + b2, em.readKeySector(2));

        // Two failures with status 31 are absorbed by retries, three with 32 or 31 are not, and a
        // single failure with status 5 is not retried at all; the last read shows the card works
        // again afterwards.
        pty.badge("fail 31 2");
        assertEquals(b0 + b2, em.readKeySector(2));
        pty.badge("fail 32 3");
        assertEquals("ERROR", em.readKeySector(2));
        pty.badge("fail 31 3");
        assertFalse(em.writeKeySector(3, b0, b1, b2));
        pty.badge("fail 5 1");
        assertEquals("ERROR", em.readKeySector(2));
        pty.badge("fail 5 1");
        assertFalse(em.writeKeySector(3, b0, b1, b2));
        assertEquals(b0 + b2, em.readKeySector(2));
    }

    @Test
    public void firmwareUpdateLoadsTheImageIntoMemory() throws Exception {
        EncoderPty pty = pty("0", "fv1324");
        EncoderManager em = started(pty);
        List<String> progress = Collections.synchronizedList(new ArrayList<String>());
        em.addProgressUpdateListener((p, total, ok) -> progress.add(p + "/" + total));
        // A memory page is 256 hex characters, that is 128 bytes.
        assertEquals(256, em.readMemoryPage(1).length());
        byte[] image = new byte[300];
        new Random(1).nextBytes(image);
        File file = File.createTempFile("firmware", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), image);

        assertTrue(em.updateFirmware(file.getPath()));
        // Progress is reported as steps 1/6 to 6/6, then -1/-1 to mark the end.
        assertEquals(Arrays.asList("1/6", "2/6", "3/6", "4/6", "5/6", "6/6", "-1/-1"), progress);
        // Page n holds image bytes from n × 128: page 1 is bytes 128 to 255, page 2 is bytes 256
        // to 299 followed by 00 padding.
        assertEquals(ByteBufferLogger.toHexaString(Arrays.copyOfRange(image, 128, 256)), em.readMemoryPage(1));
        assertTrue(em.readMemoryPage(2).startsWith(ByteBufferLogger.toHexaString(Arrays.copyOfRange(image, 256, 300)) + "00"));
        // An image path that does not exist makes updateFirmware return false.
        assertFalse(em.updateFirmware(file.getPath() + ".missing"));
    }

    @Test
    public void genericFramesAndNamedFrames() throws Exception {
        EncoderPty pty = pty("0", "fv1324");
        EncoderManager em = started(pty);
        AbstractTrame<?, ?> open = em.sendGenericTrame(OPEN_DIALOG, 500, 2);
        assertEquals(0, open.getLastAnswer().getErrorCode());
        assertEquals("00" + "0006" + ByteBufferLogger.toHexaString("fv1324".getBytes()), ((DataUndefined) open.getAnswer()).data.asString());
        // A frame the encoder does not answer, and text that is not hex, both give null.
        assertNull(em.sendGenericTrame("02000300010003"));
        assertNull(em.sendGenericTrame("open"));

        // Frames can also be made by class name; an unknown class gives null, and a memory dump
        // answer carries 128 bytes.
        AbstractTrame<?, ?> dump = em.getNewTrame("com.fenvodex.trames.encodeur.TrameReadMemory");
        assertTrue(em.send(dump));
        assertEquals(128, ((DataReadMemoryAnswer) dump.getAnswer()).dump.getValue().length);
        assertNull(em.getNewTrame("com.fenvodex.trames.encodeur.NoSuchFrame"));
    }

    @Test
    public void theManualCheckShowsKeyPresentAndSectorZero() throws Exception {
        EncoderPty pty = pty("0", "fv1324");
        EncoderManager em = started(pty);
        pty.badge("mifare 1234 ab12 1");
        // test() blocks on its dialogs, so it runs on its own thread while answerDialog closes
        // them: first the key-present result, then sector 0 as 96 zeros.
        Thread check = new Thread(em::test);
        check.start();
        assertEquals(Boolean.TRUE, answerDialog());
        assertEquals(new String(new char[96]).replace('\0', '0'), answerDialog());
        check.join(5000);
    }

    /** The message of the dialog on screen, which is then closed. */
    static Object answerDialog() throws Exception {
        // Polls up to 200 times 50 ms for a showing JDialog, takes the JOptionPane at position 0
        // of its content pane, presses OK on the Swing thread and waits for the dialog to close.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
                    await(() -> !w.isShowing());
                    return pane.getMessage();
                }
            }
            Thread.sleep(50);
        }
        // fail throws, so the null return is never reached.
        fail("no dialog");
        return null;
    }
}
