/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.dataDefinition.commun;

import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.fieldsTypes.ByteArrayField;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/** DATA taken as it is, with no count before it. */
public class DataUndefined extends DataDefinition {

    public ByteArrayField data = new ByteArrayField();

    @Override
    public void write(ByteArrayOutputStream out) {
        out.write(data.getValue(), 0, data.getValue().length);
    }

    @Override
    public void read(ByteBuffer in) {
        byte[] b = new byte[in.remaining()];
        in.get(b);
        data.setValue(b);
    }
}
