/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.dataDefinition.encodeur.desfire;

import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.fieldsTypes.AbstractField;
import com.fenvodex.trames.fieldsTypes.ByteField;
import com.fenvodex.trames.fieldsTypes.IntField;

public class DataCreateFile extends DataDefinition {

    public ByteField fileID = new ByteField();

    public ByteField readAccessKey = new ByteField();

    public IntField length = new IntField();

    @Override
    protected AbstractField[] fields() {
        return new AbstractField[] {fileID, readAccessKey, length};
    }
}
