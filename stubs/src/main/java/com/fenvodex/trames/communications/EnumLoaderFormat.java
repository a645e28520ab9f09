/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.communications;

import com.fenvodex.trames.communications.loaders.HexaTrameEntryManagerLoader;

/**
 * The formats a TrameEntryManager loads from. Not an enum: valueOf gives null for an unknown name.
 */
public final class EnumLoaderFormat {

    /** Nothing to load. */
    public static final EnumLoaderFormat NONE = new EnumLoaderFormat("NONE", null);

    /** One whole frame in hex a line. */
    public static final EnumLoaderFormat HEXA = new EnumLoaderFormat("HEXA", HexaTrameEntryManagerLoader.class.getName());

    private static final EnumLoaderFormat[] VALUES = {NONE, HEXA};

    private final String name;

    private final String className;

    private EnumLoaderFormat(String name, String className) {
        this.name = name;
        this.className = className;
    }

    public static EnumLoaderFormat valueOf(String name) {
        for (EnumLoaderFormat f : VALUES) {
            if (f.name.equals(name)) {
                return f;
            }
        }
        return null;
    }

    /** The loader's class, null for NONE. */
    public String getClassName() {
        return className;
    }

    @Override
    public String toString() {
        return name;
    }
}
