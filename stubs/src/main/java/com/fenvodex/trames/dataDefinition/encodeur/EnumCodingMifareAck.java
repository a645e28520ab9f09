/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.dataDefinition.encodeur;

/** The kinds of 13.56 MHz badge, by the SAK they answer. */
public enum EnumCodingMifareAck {

    MIFARE_1K(0x08),
    DESFIRE(0x20),
    ;

    private final Byte value;

    EnumCodingMifareAck(int value) {
        this.value = (byte) value;
    }

    public Byte getValue() {
        return value;
    }
}
