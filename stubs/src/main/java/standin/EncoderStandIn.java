/*
 * Stand-in for the badge encoder (a device that is not to be had here): a program on the far end
 * of a pty pair made by socat, answering the frames of shared/DESIGN.md as the encoder would.
 * Arguments: its port, app id (0: 13.56 MHz encoder, 42: 125 kHz reader), firmware version
 * (e.g. fv1324), an optional password. Lines on its input:
 *   125 CODE | mifare CODE [CODEKEY COLOUR] | desfire [CODE] | off | fail RETURNCODE COUNT
 * put a badge on the reader (a DESFire card is virgin when put on), take it off, or make the next
 * COUNT badge exchanges fail with RETURNCODE.
 */
package standin;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.ByteBufferLogger;
import com.fenvodex.trames.commun.TrameLoadFirmware;
import com.fenvodex.trames.commun.TrameLogin;
import com.fenvodex.trames.commun.TrameOpenCloseDialog;
import com.fenvodex.trames.commun.TrameSyncBoot;
import com.fenvodex.trames.commun.TrameUndefined;
import com.fenvodex.trames.communications.DefaultChecklength;
import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.dataDefinition.encodeur.DataBadge;
import com.fenvodex.trames.dataDefinition.encodeur.EnumCodingMifareAck;
import com.fenvodex.trames.encodeur.Trame125Present;
import com.fenvodex.trames.encodeur.Trame1356Present;
import com.fenvodex.trames.encodeur.TrameEventBadge;
import com.fenvodex.trames.encodeur.TrameGetBadgeMifare;
import com.fenvodex.trames.encodeur.TrameReadKeySector1356;
import com.fenvodex.trames.encodeur.TrameReadMemory;
import com.fenvodex.trames.encodeur.TrameWriteKeySector1356;
import com.fenvodex.trames.fieldsTypes.ByteArrayField;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EncoderStandIn implements Runnable {

    private static final int PAGES = 64;

    private final RandomAccessFile line;

    private int appId;

    private final String version;

    private final String password;

    private boolean loggedIn;

    private boolean bootLoader;

    private final byte[] memory = new byte[PAGES * TrameLoadFirmware.PAGE_SIZE];

    /** The badge on the reader: "125", "mifare", "desfire", or null. */
    private volatile String kind;

    private String code = "";

    private String codeKey = "";

    private int colour;

    private final Map<Integer, byte[]> sectors = new HashMap<>();

    private DesfireCard card;

    private int failCode;

    private int failCount;

    public EncoderStandIn(String port, int appId, String version, String password) throws IOException {
        this.line = new RandomAccessFile(port, "rw");
        this.appId = appId;
        this.version = version;
        this.password = password;
    }

    public static void main(String[] args) throws IOException {
        EncoderStandIn encoder = new EncoderStandIn(args[0], Integer.parseInt(args[1]), args[2], args.length > 3 ? args[3] : null);
        Thread badges = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                String s;
                while ((s = in.readLine()) != null) {
                    encoder.command(s);
                }
            } catch (IOException e) {
                Logger.getLogger(EncoderStandIn.class.getName()).log(Level.SEVERE, null, e);
            }
        });
        badges.setDaemon(true);
        badges.start();
        encoder.run();
    }

    /** A line of input: puts a badge on the reader, takes it off, or makes exchanges fail. */
    public synchronized void command(String s) throws IOException {
        String[] w = s.trim().split("\\s+");
        switch (w[0]) {
            case "fail":
                failCode = Integer.parseInt(w[1]);
                failCount = Integer.parseInt(w[2]);
                return;
            case "off":
                kind = null;
                return;
            case "125":
            case "mifare":
            case "desfire":
                kind = w[0];
                code = w.length > 1 ? w[1] : "";
                codeKey = w.length > 2 ? w[2] : "";
                colour = w.length > 3 ? Integer.parseInt(w[3]) : 0;
                // Sector data is cleared each time a badge is put on, so a MIFARE badge that is
                // put back comes back blank, while a real card keeps what was written to it.
                sectors.clear();
                card = new DesfireCard();
                TrameEventBadge event = new TrameEventBadge();
                fillBadge(event.getRequest());
                send(AbstractTrame.encode(appId == 42 ? TrameEventBadge.TYPE_125 : TrameEventBadge.TYPE, 0, event.getRequest()));
                return;
            default:
                Logger.getLogger(EncoderStandIn.class.getName()).log(Level.WARNING, "unknown line: {0}", s);
        }
    }

    /** Answers every frame, until the line is closed. */
    @Override
    public void run() {
        byte[] pending = new byte[0];
        byte[] buf = new byte[1024];
        DefaultChecklength checkLength = new DefaultChecklength();
        try {
            int n;
            while ((n = line.read(buf)) >= 0) {
                pending = Arrays.copyOf(pending, pending.length + n);
                System.arraycopy(buf, 0, pending, pending.length - n, n);
                int len;
                while (pending.length > 0 && (len = checkLength.getExpectedLength(pending)) != 0 && len <= pending.length) {
                    if (len > 0) {
                        answer(Arrays.copyOf(pending, len));
                    }
                    pending = Arrays.copyOfRange(pending, Math.max(len, 1), pending.length);
                }
            }
        } catch (IOException e) {
            Logger.getLogger(EncoderStandIn.class.getName()).log(Level.INFO, "line closed: {0}", e.getMessage());
        }
        try {
            line.close();
        } catch (IOException e) {
            Logger.getLogger(EncoderStandIn.class.getName()).log(Level.INFO, null, e);
        }
    }

    private synchronized void send(byte[] frame) throws IOException {
        line.write(frame);
    }

    private synchronized void answer(byte[] frame) throws IOException {
        int type = AbstractTrame.typeOf(frame);
        AbstractTrame<?, ?> t = null;
        int rc = 0;
        try {
            if (password != null && !loggedIn && type != TrameOpenCloseDialog.TYPE && type != TrameLogin.TYPE) {
                rc = 17;
            } else if (type == TrameOpenCloseDialog.TYPE) {
                TrameOpenCloseDialog d = new TrameOpenCloseDialog();
                d.getAnswer().idApplication.setValue(bootLoader ? 0xFF : appId);
                d.getAnswer().version.setValue(version);
                t = d;
            } else if (type == TrameLogin.TYPE) {
                TrameLogin login = request(new TrameLogin(), frame);
                loggedIn = password == null || password.equals(login.getRequest().password.getValue());
                if (!loggedIn) {
                    rc = 16;
                    login.getAnswer().cypherPass.setValue(ByteBufferLogger.toHexaString(MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"))));
                }
                t = login;
            } else if (type == TrameSyncBoot.TYPE) {
                bootLoader = request(new TrameSyncBoot(), frame).getRequest().loadRequest.getValue();
            } else if (type == TrameLoadFirmware.TYPE_BLOCK || type == TrameLoadFirmware.TYPE) {
                rc = bootLoader ? load(frame) : 1;
            } else if (type == TrameReadMemory.TYPE) {
                TrameReadMemory r = request(new TrameReadMemory(), frame);
                int page = r.getRequest().pageNum.getValue();
                rc = page < PAGES ? 0 : 2;
                if (rc == 0) {
                    r.getAnswer().dump.setValue(Arrays.copyOfRange(memory, page * TrameLoadFirmware.PAGE_SIZE, (page + 1) * TrameLoadFirmware.PAGE_SIZE));
                    t = r;
                }
            } else if (type >= 0x30 && type <= 0x3D) {
                t = card == null || !"desfire".equals(kind) ? DesfireCard.noCard(frame) : card.answer(frame);
            } else if (!badgeFor(type)) {
                rc = 1;
            } else if (failCount > 0) {
                failCount--;
                rc = failCode;
            } else {
                t = badge(type, frame);
            }
        } catch (Exception e) {
            Logger.getLogger(EncoderStandIn.class.getName()).log(Level.WARNING, "bad frame " + ByteBufferLogger.toHexaString(frame), e);
            rc = 3;
        }
        send(AbstractTrame.encode(type, rc, t == null ? new DataDefinition() : t.getAnswer()));
    }

    static <T extends AbstractTrame<?, ?>> T request(T t, byte[] frame) {
        AbstractTrame.decode(frame, t.getRequest());
        return t;
    }

    /** Whether the badge on the reader answers a frame of this TYPE. */
    private boolean badgeFor(int type) {
        switch (type) {
            case Trame125Present.TYPE:
                return "125".equals(kind);
            case TrameReadKeySector1356.TYPE:
            case TrameWriteKeySector1356.TYPE:
                return "mifare".equals(kind);
            case Trame1356Present.TYPE:
            case TrameGetBadgeMifare.TYPE:
                return "mifare".equals(kind) || "desfire".equals(kind);
            default:
                return false;
        }
    }

    private AbstractTrame<?, ?> badge(int type, byte[] frame) {
        switch (type) {
            case Trame125Present.TYPE:
                Trame125Present p125 = new Trame125Present();
                p125.getAnswer().code.setValue(code);
                return p125;
            case Trame1356Present.TYPE:
                Trame1356Present p1356 = new Trame1356Present();
                fillBadge(p1356.getAnswer());
                return p1356;
            case TrameGetBadgeMifare.TYPE:
                TrameGetBadgeMifare m = new TrameGetBadgeMifare();
                m.getAnswer().format.setValue(codeKey.isEmpty() ? 0 : 1);
                m.getAnswer().code.setValue(code);
                m.getAnswer().sak.setValue("desfire".equals(kind) ? EnumCodingMifareAck.DESFIRE : EnumCodingMifareAck.MIFARE_1K);
                return m;
            case TrameReadKeySector1356.TYPE:
                TrameReadKeySector1356 r = request(new TrameReadKeySector1356(), frame);
                r.getAnswer().data.setValue(sectors.getOrDefault(r.getRequest().sectorNum.intValue(), new byte[48]));
                return r;
            default:
                TrameWriteKeySector1356 w = request(new TrameWriteKeySector1356(), frame);
                ByteArrayOutputStream blocks = new ByteArrayOutputStream();
                ByteArrayField[] b = {w.getRequest().block0, w.getRequest().block1, w.getRequest().block2, w.getRequest().block3,
                    w.getRequest().block4, w.getRequest().block5, w.getRequest().block6, w.getRequest().block7, w.getRequest().block8,
                    w.getRequest().block9, w.getRequest().block10, w.getRequest().block11, w.getRequest().block12,
                    w.getRequest().block13, w.getRequest().block14};
                for (ByteArrayField f : b) {
                    blocks.write(f.getValue(), 0, f.getValue().length);
                }
                sectors.put(w.getRequest().sectorNum.intValue(), blocks.toByteArray());
                return w;
        }
    }

    private void fillBadge(DataBadge b) {
        b.code.setValue(code);
        b.codeKey.setValue(codeKey);
        b.color.setValue(colour);
        b.uc_SAK.setValue(("desfire".equals(kind) ? EnumCodingMifareAck.DESFIRE : EnumCodingMifareAck.MIFARE_1K).getValue());
    }

    /** A page of the image into memory, or, at the end of the load, the application to run. */
    private int load(byte[] frame) {
        if (AbstractTrame.typeOf(frame) == TrameLoadFirmware.TYPE) {
            appId = request(new TrameLoadFirmware(), frame).getRequest().idApplication.getValue() & 0xFF;
            bootLoader = false;
            return 0;
        }
        byte[] block = request(new TrameUndefined(), frame).getRequest().data.getValue();
        int at = ((block[0] & 0xFF) << 8 | block[1] & 0xFF) * TrameLoadFirmware.PAGE_SIZE;
        if (at + block.length - 2 > memory.length) {
            return 2;
        }
        System.arraycopy(block, 2, memory, at, block.length - 2);
        return 0;
    }
}
