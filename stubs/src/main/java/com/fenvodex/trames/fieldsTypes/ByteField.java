/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.fieldsTypes;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ByteField extends AbstractField {

    private byte value;

    public ByteField() {
    }

    public ByteField(int value) {
        setValue(value);
    }

    public Byte getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = (byte) value;
    }

    public int intValue() {
        return value;
    }

    @Override
    public void write(ByteArrayOutputStream out) {
        out.write(value);
    }

    @Override
    public void read(ByteBuffer in) {
        value = in.get();
    }

    @Override
    public String toString() {
        return String.valueOf(value & 0xFF);
    }
}
