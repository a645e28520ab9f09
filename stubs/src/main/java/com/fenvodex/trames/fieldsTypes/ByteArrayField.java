/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.fieldsTypes;

import com.fenvodex.trames.ByteBufferLogger;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/** Bytes, with their count first on two bytes; given and shown in hex. */
public class ByteArrayField extends AbstractField {

    protected byte[] value = new byte[0];

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    /**
     * Takes the bytes from hex, in reverse order when inverted.
     */
    public void fromHexaString(String hex, boolean inverted) {
        value = ByteBufferLogger.toBytes(hex);
        if (inverted) {
            value = reversed(value);
        }
    }

    protected static byte[] reversed(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[b.length - 1 - i];
        }
        return r;
    }

    public void fromString(String hex) {
        fromHexaString(hex, false);
    }

    public String asString() {
        return ByteBufferLogger.toHexaString(value);
    }

    @Override
    public void write(ByteArrayOutputStream out) {
        out.write(value.length >> 8);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    @Override
    public void read(ByteBuffer in) {
        value = new byte[in.getShort() & 0xFFFF];
        in.get(value);
    }
}
