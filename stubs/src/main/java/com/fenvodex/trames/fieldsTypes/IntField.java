/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.fieldsTypes;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/** A number on two bytes. */
public class IntField extends AbstractField {

    private int value;

    public Integer getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value & 0xFFFF;
    }

    @Override
    public void write(ByteArrayOutputStream out) {
        out.write(value >> 8);
        out.write(value);
    }

    @Override
    public void read(ByteBuffer in) {
        value = in.getShort() & 0xFFFF;
    }
}
