/*
 * Drives EncoderManager's DESFire write, format and analyse calls against an encoder behind a pty
 * that presents one DESFire card, and checks the EnumErrorDesfire each call returns. Each test
 * builds its badges afresh through badge(), which always describes the same two applications.
 * Every call acts on the card as earlier calls in the same test left it, so the assertions inside
 * a test depend on their order. withCard starts a manager with the DESFire card already presented,
 * while the last test presents a Mifare card instead.
 */
package com.fenvodex.appletEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvodex.appletEncoder.desfire.AppliDesfire;
import com.fenvodex.appletEncoder.desfire.BadgeDesFire;
import com.fenvodex.appletEncoder.desfire.EnumErrorDesfire;
import com.fenvodex.appletEncoder.desfire.EnumFileControlType;
import com.fenvodex.appletEncoder.desfire.FileDesFire;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.EnumDesfireCryptage;

import java.util.HashSet;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** DESFire badges written, formatted and analysed by EncoderManager, over a pty to the stand-in's card. */
public class DesfireTest extends PtyTestBase {

    /**
     * Master key of every badge meant to match the card; a badge built with another key is
     * answered ERR_BADGEUNKNOWN once the card holds this one.
     */
    static final String MASTER = "00112233445566778899aabbccddeeff";

    /** 300 bytes: more than a one-byte count holds. */
    static final String LONG_DATA = String.join("", Collections.nCopies(60, "0102030405"));

    /**
     * Builds one file from its number, hex data and hex key, as the badges below need them.
     */
    static FileDesFire file(int num, String data, String key) {
        FileDesFire f = new FileDesFire();
        f.setNum(num);
        f.setData(data);
        f.setKey(key);
        return f;
    }

    /** Application "F12" with files 1 (LONG_DATA) and 2, application 010203 with file 1. */
    static BadgeDesFire badge(String masterKey) {
        BadgeDesFire badge = new BadgeDesFire();
        badge.setMasterKey(masterKey);
        badge.setCryptage(EnumDesfireCryptage.AES);
        // The application id is the hex of the ASCII text, so "F12" becomes 463132, the key under
        // which analyse later lists it in getListAppliRead.
        AppliDesfire f12 = new AppliDesfire(BadgeDesFire.fromAscii("F12"), "a1a2a3a4a5a6a7a8");
        f12.addFile(file(1, LONG_DATA, "b1"));
        f12.addFile(file(2, "aabbcc", "b2"));
        badge.addAppliDesfire(f12);
        AppliDesfire other = new AppliDesfire("010203", "c1c2");
        other.addFile(file(1, "77", "d1"));
        badge.addAppliDesfire(other);
        return badge;
    }

    EncoderManager withCard() throws Exception {
        EncoderPty pty = pty("0", "fv1324");
        pty.badge("desfire 04a1b2c3d4e5f6");
        return started(pty);
    }

    @Test
    public void writeFollowsTheFileControlType() throws Exception {
        EncoderManager em = withCard();
        // The card starts empty, so the first checked write goes through with plain OK.
        assertEquals(EnumErrorDesfire.OK, em.writeBadgeDesFire(badge(MASTER), EnumFileControlType.CONTROL_FILE_EXIST_WITH_DATA));

        // The same files with the same data are already there, so this mode asks for validation
        // instead of writing; one changed byte in file 2 turns that into ERR_NOSAMEDATA.
        assertEquals(EnumErrorDesfire.ASK_USERVALIDATION, em.writeBadgeDesFire(badge(MASTER), EnumFileControlType.CONTROL_FILE_EXIST_WITH_DATA));
        BadgeDesFire changed = badge(MASTER);
        // getFilesDesFires is indexed by file number, not position: get(1) is the LONG_DATA file
        // and get(2) the file keyed b2.
        changed.getAppliByDataAscii("F12").getFilesDesFires().get(2).setData("aabbdd");
        assertEquals(EnumErrorDesfire.ERR_NOSAMEDATA, em.writeBadgeDesFire(changed, EnumFileControlType.CONTROL_FILE_EXIST_WITH_DATA));

        // REWRITE_SAME_FILE_EXIST updates when the file numbers match, but moving file 2's content
        // to file 3 gives ERR_NOSAMEFILE.
        assertEquals(EnumErrorDesfire.MAJ_OK, em.writeBadgeDesFire(badge(MASTER), EnumFileControlType.REWRITE_SAME_FILE_EXIST));
        BadgeDesFire renumbered = badge(MASTER);
        renumbered.getAppliByDataAscii("F12").getFilesDesFires().remove(2);
        renumbered.getAppliByDataAscii("F12").addFile(file(3, "aabbcc", "b2"));
        assertEquals(EnumErrorDesfire.ERR_NOSAMEFILE, em.writeBadgeDesFire(renumbered, EnumFileControlType.REWRITE_SAME_FILE_EXIST));

        // FORCE_REWRITE writes the changed data over the existing files, and the fresh badge read
        // back must show aabbdd in file 2.
        assertEquals(EnumErrorDesfire.MAJ_OK, em.writeBadgeDesFire(changed, EnumFileControlType.FORCE_REWRITE));
        BadgeDesFire read = badge(MASTER);
        assertEquals(EnumErrorDesfire.OK, em.analyseBadgeDesFire(read));
        assertEquals("aabbdd", read.getAppliReadByDataAscii("F12").getFilesDesFires().get(2).getData());

        // A badge that lists F12 as not compatible is refused with ERR_FINDNOCOMPAAPPPLI, because
        // the card already carries F12.
        BadgeDesFire notCompatible = new BadgeDesFire();
        notCompatible.setMasterKey(MASTER);
        notCompatible.setCryptage(EnumDesfireCryptage.AES);
        notCompatible.addAppliDesfire(new AppliDesfire("999999", "01"));
        notCompatible.addAppliDataNotCompatibleAscii("F12");
        assertEquals(EnumErrorDesfire.ERR_FINDNOCOMPAAPPPLI, em.writeBadgeDesFire(notCompatible, EnumFileControlType.FORCE_REWRITE));

        assertEquals(EnumErrorDesfire.ERR_BADGEUNKNOWN, em.writeBadgeDesFire(badge("ffeeddcc"), EnumFileControlType.FORCE_REWRITE));
    }

    @Test
    public void formatRemovesTheApplicationsAndKeepsTheMasterKey() throws Exception {
        EncoderManager em = withCard();
        assertEquals(EnumErrorDesfire.OK, em.writeBadgeDesFire(badge(MASTER), EnumFileControlType.FORCE_REWRITE));
        assertEquals(EnumErrorDesfire.OK, em.formatBadgeDesFire(badge(MASTER)));
        BadgeDesFire read = badge(MASTER);
        assertEquals(EnumErrorDesfire.OK, em.analyseBadgeDesFire(read));
        assertTrue(read.getListAppliRead().isEmpty());
        // After formatting, a badge whose master key differs from the kept one is still refused.
        assertEquals(EnumErrorDesfire.ERR_BADGEUNKNOWN, em.analyseBadgeDesFire(badge("")));
    }

    @Test
    public void analyseReadsEveryApplicationAndTheKnownOnesInFull() throws Exception {
        EncoderManager em = withCard();
        assertEquals(EnumErrorDesfire.OK, em.writeBadgeDesFire(badge(MASTER), EnumFileControlType.FORCE_REWRITE));
        BadgeDesFire read = badge(MASTER);
        // The write list is keyed by hex id; removing 010203 leaves only F12 known to the badge,
        // so analyse reads that one in full.
        read.getListAppliWrite().remove("010203");
        assertEquals(EnumErrorDesfire.OK, em.analyseBadgeDesFire(read));
        assertEquals(new HashSet<>(Arrays.asList("463132", "010203")), read.getListAppliRead().keySet());
        AppliDesfire f12 = read.getAppliReadByDataAscii("F12");
        assertEquals("a1a2a3a4a5a6a7a8", f12.getKey());
        assertEquals(LONG_DATA, f12.getFilesDesFires().get(1).getData());
        assertEquals("b2", f12.getFilesDesFires().get(2).getKey());
        // An application found on the card but not known to the badge comes back with an empty key
        // and no files.
        assertEquals("", read.getListAppliRead().get("010203").getKey());
        assertTrue(read.getListAppliRead().get("010203").getFilesDesFires().isEmpty());
    }

    @Test
    public void noDesfireCardGivesErrUnknownWithTheCardStatus() throws Exception {
        EncoderPty pty = pty("0", "fv1324");
        EncoderManager em = started(pty);
        pty.badge("mifare 1234");
        BadgeDesFire badge = badge(MASTER);
        // Each call gets a fresh badge so the status byte checked next cannot be left over from
        // the call before.
        assertEquals(EnumErrorDesfire.ERR_UNKNOWN, em.formatBadgeDesFire(badge));
        assertEquals(Byte.valueOf((byte) 0xCA), badge.getReturnCodeDesfire());
        badge = badge(MASTER);
        assertEquals(EnumErrorDesfire.ERR_UNKNOWN, em.writeBadgeDesFire(badge, EnumFileControlType.FORCE_REWRITE));
        assertEquals(Byte.valueOf((byte) 0xCA), badge.getReturnCodeDesfire());
        badge = badge(MASTER);
        assertEquals(EnumErrorDesfire.ERR_UNKNOWN, em.analyseBadgeDesFire(badge));
        assertEquals(Byte.valueOf((byte) 0xCA), badge.getReturnCodeDesfire());
        // A null badge is refused with ERR_BADGENULL before the card is touched.
        assertEquals(EnumErrorDesfire.ERR_BADGENULL, em.writeBadgeDesFire(null, EnumFileControlType.FORCE_REWRITE));
        assertEquals(EnumErrorDesfire.ERR_BADGENULL, em.analyseBadgeDesFire(null));
    }
}
