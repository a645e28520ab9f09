/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.fieldsTypes;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A string, with its length first on two bytes, or on a fixed length once setLength is called. */
public class StringField extends AbstractField {

    private String value = "";

    private int fixedLength;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int length() {
        return value.length();
    }

    public void setLength(int length) {
        this.fixedLength = length;
    }

    @Override
    public void write(ByteArrayOutputStream out) {
        byte[] b = value.getBytes(StandardCharsets.ISO_8859_1);
        if (fixedLength > 0) {
            b = Arrays.copyOf(b, fixedLength);
        }
        else {
            out.write(b.length >> 8);
            out.write(b.length);
        }
        out.write(b, 0, b.length);
    }

    @Override
    public void read(ByteBuffer in) {
        byte[] b = new byte[fixedLength > 0 ? fixedLength : in.getShort() & 0xFFFF];
        in.get(b);
        value = new String(b, StandardCharsets.ISO_8859_1);
    }

    @Override
    public String toString() {
        return value;
    }
}
