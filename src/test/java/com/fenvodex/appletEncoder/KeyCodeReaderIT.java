package com.fenvodex.appletEncoder;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Run on the built jar: the version comes from its manifest. */
public class KeyCodeReaderIT {

    @Test
    public void versionFromTheJar() {
        String version = new KeyCodeReader().getVersion();
        assertTrue(version, version.matches("1\\.0\\.16 build \\d{12}"));
    }
}
