/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

/** The version written in the manifest of the jar that holds a class. */
public class JarVersion {

    public static class Version {

        private final String version;

        private final String buildNumber;

        Version(String version, String buildNumber) {
            this.version = version;
            this.buildNumber = buildNumber;
        }

        public String getVersion() {
            return version;
        }

        public String getBuildNumber() {
            return buildNumber;
        }
    }

    /**
     * @throws IOException when the class is not in a jar, or its manifest carries no version
     */
    public static Version getVersion(Class<?> c) throws Exception {
        File f = new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (JarFile jar = new JarFile(f)) {
            Attributes a = jar.getManifest().getMainAttributes();
            String version = a.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            if (version == null) {
                throw new IOException("no version in " + f);
            }
            return new Version(version, a.getValue("Build-Number"));
        }
    }
}
