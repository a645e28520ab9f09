/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.fieldsTypes;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class BooleanField extends AbstractField {

    private boolean value;

    public BooleanField(boolean value) {
        this.value = value;
    }

    public Boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    @Override
    public void write(ByteArrayOutputStream out) {
        out.write(value ? 1 : 0);
    }

    @Override
    public void read(ByteBuffer in) {
        value = in.get() != 0;
    }
}
