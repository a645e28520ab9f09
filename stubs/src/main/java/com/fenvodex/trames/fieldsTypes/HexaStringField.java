/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.fieldsTypes;

import com.fenvodex.trames.ByteBufferLogger;

/** A hex string such as an AID: bytes on the wire, hex in reverse byte order when inverted. */
public class HexaStringField extends ByteArrayField {

    private boolean inverted;

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public void setValue(String hex) {
        fromHexaString(hex, inverted);
    }

    @Override
    public String toString() {
        return ByteBufferLogger.toHexaString(inverted ? reversed(value) : value);
    }
}
