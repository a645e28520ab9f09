/*
 * Stand-in for a DESFire card on the encoder stand-in's reader (a device): virgin when put on
 * (card master key DES, all zeros; no application). Keys are compared as given, padded with zeros;
 * status codes are the card's own.
 */
package standin;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.DataDesfireAnswer;
import com.fenvodex.trames.encodeur.desfire.TrameAuthenticate;
import com.fenvodex.trames.encodeur.desfire.TrameChangeCardMasterKey;
import com.fenvodex.trames.encodeur.desfire.TrameChangeKey;
import com.fenvodex.trames.encodeur.desfire.TrameChangeKeySetting;
import com.fenvodex.trames.encodeur.desfire.TrameCreateAppli;
import com.fenvodex.trames.encodeur.desfire.TrameCreateFile;
import com.fenvodex.trames.encodeur.desfire.TrameDeleteAppli;
import com.fenvodex.trames.encodeur.desfire.TrameFormatPICC;
import com.fenvodex.trames.encodeur.desfire.TrameGetAppliIDs;
import com.fenvodex.trames.encodeur.desfire.TrameGetFileIDs;
import com.fenvodex.trames.encodeur.desfire.TrameOpenCloseDialogDesfire;
import com.fenvodex.trames.encodeur.desfire.TrameReadDataFileAccess;
import com.fenvodex.trames.encodeur.desfire.TrameSelectAppli;
import com.fenvodex.trames.encodeur.desfire.TrameWriteDataFileAccess;
import com.fenvodex.trames.fieldsTypes.ByteArrayField;
import com.fenvodex.trames.fieldsTypes.ByteField;
import com.fenvodex.trames.fieldsTypes.HexaStringField;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

class DesfireCard {

    static final int OK = 0x00, NO_SUCH_KEY = 0x40, PERMISSION_DENIED = 0x9D, BOUNDARY_ERROR = 0xBE,
        APPLICATION_NOT_FOUND = 0xA0, AUTHENTICATION_ERROR = 0xAE, NO_CARD = 0xCA, DUPLICATE_ERROR = 0xDE,
        FILE_NOT_FOUND = 0xF0;

    private static final String CARD = "000000";

    /** Keys by number, of the card (under CARD) and of each application. */
    private final Map<String, Map<Integer, String>> keys = new LinkedHashMap<>();

    private final Map<String, Map<Integer, byte[]>> files = new LinkedHashMap<>();

    private String selected = CARD;

    private int authKey = -1;

    DesfireCard() {
        keys.put(CARD, new TreeMap<>());
        keys.get(CARD).put(0, key(new ByteArrayField()));
    }

    static AbstractTrame<?, ?> frame(byte[] frame) {
        AbstractTrame<?, ?>[] frames = {new TrameOpenCloseDialogDesfire(), new TrameAuthenticate(), new TrameChangeCardMasterKey(),
            new TrameChangeKeySetting(), new TrameGetAppliIDs(), new TrameCreateAppli(), new TrameSelectAppli(), new TrameDeleteAppli(),
            new TrameChangeKey(), new TrameCreateFile(), new TrameGetFileIDs(), new TrameReadDataFileAccess(),
            new TrameWriteDataFileAccess(), new TrameFormatPICC()};
        return EncoderStandIn.request(frames[AbstractTrame.typeOf(frame) - TrameOpenCloseDialogDesfire.TYPE], frame);
    }

    /** The answer of a DESFire frame when no DESFire card is on the reader. */
    static AbstractTrame<?, ?> noCard(byte[] frame) {
        AbstractTrame<?, ?> t = frame(frame);
        ((DataDesfireAnswer) t.getAnswer()).errorCodeDesFire.setValue(NO_CARD);
        return t;
    }

    AbstractTrame<?, ?> answer(byte[] frame) {
        AbstractTrame<?, ?> t = frame(frame);
        ((DataDesfireAnswer) t.getAnswer()).errorCodeDesFire.setValue(status(t));
        return t;
    }

    private static String key(ByteArrayField f) {
        StringBuilder k = new StringBuilder(f.asString());
        while (k.length() < 32) {
            k.append('0');
        }
        return k.toString();
    }

    private boolean atCard() {
        return CARD.equals(selected);
    }

    private int status(AbstractTrame<?, ?> t) {
        if (t instanceof TrameOpenCloseDialogDesfire) {
            selected = CARD;
            authKey = -1;
            return OK;
        }
        if (t instanceof TrameAuthenticate) {
            TrameAuthenticate a = (TrameAuthenticate) t;
            String k = keys.get(selected).get(a.getRequest().keyNum.intValue());
            authKey = key(a.getRequest().key).equals(k) ? a.getRequest().keyNum.intValue() : -1;
            return k == null ? NO_SUCH_KEY : authKey < 0 ? AUTHENTICATION_ERROR : OK;
        }
        if (t instanceof TrameSelectAppli) {
            String aid = ((TrameSelectAppli) t).getRequest().codeAID.toString();
            authKey = -1;
            if (!keys.containsKey(aid)) {
                return APPLICATION_NOT_FOUND;
            }
            selected = aid;
            return OK;
        }
        if (t instanceof TrameGetAppliIDs) {
            if (!atCard()) {
                return PERMISSION_DENIED;
            }
            for (String aid : keys.keySet()) {
                if (!CARD.equals(aid)) {
                    HexaStringField f = new HexaStringField();
                    f.setValue(aid);
                    ((TrameGetAppliIDs) t).getAnswer().codeAID.add(f);
                }
            }
            return OK;
        }
        if (t instanceof TrameCreateAppli) {
            String aid = ((TrameCreateAppli) t).getRequest().codeAID.toString();
            if (keys.containsKey(aid)) {
                return DUPLICATE_ERROR;
            }
            keys.put(aid, new TreeMap<>());
            keys.get(aid).put(0, key(new ByteArrayField()));
            files.put(aid, new TreeMap<>());
            return OK;
        }
        if (t instanceof TrameGetFileIDs) {
            if (atCard()) {
                return PERMISSION_DENIED;
            }
            for (int num : files.get(selected).keySet()) {
                ((TrameGetFileIDs) t).getAnswer().fileID.add(new ByteField(num));
            }
            return OK;
        }
        if (t instanceof TrameReadDataFileAccess || t instanceof TrameWriteDataFileAccess) {
            int num = t instanceof TrameReadDataFileAccess ? ((TrameReadDataFileAccess) t).getRequest().fileID.intValue()
                : ((TrameWriteDataFileAccess) t).getRequest().fileID.intValue();
            byte[] data = atCard() ? null : files.get(selected).get(num);
            // Every read or write here needs an authenticated key, and any key of the selected
            // application will do; a real DESFire card follows each file's access rights, which
            // can also allow access without authentication.
            if (data == null || authKey < 0) {
                return data == null ? FILE_NOT_FOUND : AUTHENTICATION_ERROR;
            }
            if (t instanceof TrameReadDataFileAccess) {
                ((TrameReadDataFileAccess) t).getAnswer().data.setValue(data);
                return OK;
            }
            byte[] w = ((TrameWriteDataFileAccess) t).getRequest().data.getValue();
            if (w.length > data.length) {
                return BOUNDARY_ERROR;
            }
            System.arraycopy(w, 0, data, 0, w.length);
            return OK;
        }
        // What is left changes the card: it needs key 0 of the card or of the application.
        if (authKey != 0) {
            return AUTHENTICATION_ERROR;
        }
        if (t instanceof TrameChangeKey) {
            TrameChangeKey c = (TrameChangeKey) t;
            keys.get(selected).put(c.getRequest().keyNum.intValue(), key(c.getRequest().newKey));
            authKey = c.getRequest().keyNum.intValue() == 0 ? -1 : authKey;
            return OK;
        }
        if (t instanceof TrameCreateFile) {
            TrameCreateFile c = (TrameCreateFile) t;
            if (atCard() || files.get(selected).containsKey(c.getRequest().fileID.intValue())) {
                return atCard() ? PERMISSION_DENIED : DUPLICATE_ERROR;
            }
            // A file here is only a zero-filled byte array of the requested length, with no file
            // type, communication setting or access rights kept, which a real card stores for each
            // file.
            files.get(selected).put(c.getRequest().fileID.intValue(), new byte[c.getRequest().length.getValue()]);
            return OK;
        }
        if (!atCard()) {
            return PERMISSION_DENIED;
        }
        if (t instanceof TrameChangeCardMasterKey) {
            keys.get(CARD).put(0, key(((TrameChangeCardMasterKey) t).getRequest().key));
            authKey = -1;
        } else if (t instanceof TrameDeleteAppli) {
            String aid = ((TrameDeleteAppli) t).getRequest().codeAID.toString();
            if (keys.remove(aid) == null) {
                return APPLICATION_NOT_FOUND;
            }
            files.remove(aid);
        } else if (t instanceof TrameFormatPICC) {
            keys.keySet().retainAll(Arrays.asList(CARD));
            files.clear();
        }
        return OK;
    }
}
