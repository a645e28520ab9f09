/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.dataDefinition;

import com.fenvodex.trames.fieldsTypes.AbstractField;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The data of a request or an answer: its fields in order, and the frame's return code.
 */
public class DataDefinition {

    private int errorCode = -1;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    protected AbstractField[] fields() {
        return new AbstractField[0];
    }

    public void write(ByteArrayOutputStream out) {
        for (AbstractField f : fields()) {
            f.write(out);
        }
    }

    /**
     * An answer carrying an error code may end early: the fields past its end keep their values.
     */
    public void read(ByteBuffer in) {
        for (AbstractField f : fields()) {
            if (!in.hasRemaining()) {
                return;
            }
            f.read(in);
        }
    }
}
