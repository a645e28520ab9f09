/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.dataDefinition.encodeur.desfire;

import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.fieldsTypes.AbstractField;
import com.fenvodex.trames.fieldsTypes.ByteArrayField;
import com.fenvodex.trames.fieldsTypes.ByteField;
import com.fenvodex.trames.fieldsTypes.IntField;

public class DataWriteDataFileAccess extends DataDefinition {

    public ByteField fileID = new ByteField();

    public IntField length = new IntField();

    public ByteArrayField data = new ByteArrayField();

    @Override
    protected AbstractField[] fields() {
        return new AbstractField[] {fileID, length, data};
    }
}
