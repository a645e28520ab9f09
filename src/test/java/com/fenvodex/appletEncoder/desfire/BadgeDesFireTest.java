package com.fenvodex.appletEncoder.desfire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

/** The DESFire model's rules, as a caller builds a badge. */
public class BadgeDesFireTest {

    @Test
    public void hexAndAsciiConvert() {
        assertEquals("4142", BadgeDesFire.fromAscii("AB"));
        assertEquals("AB", BadgeDesFire.toAscii("4142"));
        assertEquals("AB", BadgeDesFire.toAscii("41-42-4"));
        assertEquals("", BadgeDesFire.toAscii("x4142"));
    }

    @Test
    public void listsAreSplitByCompatibility() {
        BadgeDesFire badge = new BadgeDesFire();
        badge.addAppliDesfire(new AppliDesfire("010203", "11"));
        badge.addAppliDataNotCompatibleAscii("F12");
        assertEquals(Arrays.asList("010203"), badge.getAppliDataCompatible());
        assertEquals(Arrays.asList("463132"), badge.getAppliDataNoCompatible());
        badge.addAppliDesfire(new AppliDesfire("463132"));
        assertEquals(new HashSet<>(Arrays.asList("010203", "463132")), new HashSet<>(badge.getAppliDataCompatible()));
        assertEquals(0, badge.getAppliDataNoCompatible().size());
    }

    @Test
    public void lookUpByAsciiAid() {
        BadgeDesFire badge = new BadgeDesFire();
        AppliDesfire app = new AppliDesfire(BadgeDesFire.fromAscii("F12"), "00", true);
        FileDesFire file = new FileDesFire();
        file.setNum(1);
        file.setData("aa");
        app.addFile(file);
        FileDesFire again = new FileDesFire();
        again.setNum(1);
        again.setData("bb");
        app.addFile(again);
        badge.addAppliDesfire(app);
        badge.addAppliReadDesfire(new AppliDesfire(BadgeDesFire.fromAscii("R")));
        assertSame(app, badge.getAppliByDataAscii("F12"));
        assertEquals("bb", badge.getAppliByDataAscii("F12").getFilesDesFires().get(1).getData());
        assertNull(badge.getAppliByDataAscii("R"));
        assertEquals("52", badge.getAppliReadByDataAscii("R").getData());
        assertNull(badge.getAppliReadByDataAscii("F12"));
    }
}
