/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.fieldsTypes;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/** An enum value, written as its ordinal on one byte. */
public class EnumField<E extends Enum<E>> extends AbstractField {

    private E value;

    public EnumField(E value) {
        this.value = value;
    }

    public E getValue() {
        return value;
    }

    public void setValue(E value) {
        this.value = value;
    }

    @Override
    public void write(ByteArrayOutputStream out) {
        out.write(value.ordinal());
    }

    @Override
    public void read(ByteBuffer in) {
        value = value.getDeclaringClass().getEnumConstants()[in.get() & 0xFF];
    }
}
