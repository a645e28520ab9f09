/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.dataDefinition.encodeur.desfire;

import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.fieldsTypes.AbstractField;
import com.fenvodex.trames.fieldsTypes.ByteArrayField;
import com.fenvodex.trames.fieldsTypes.ByteField;

public class DataChangeKey extends DataDefinition {

    public ByteField keyNum = new ByteField();

    public ByteField version = new ByteField();

    public ByteField keyAuthentification = new ByteField();

    public ByteArrayField newKey = new ByteArrayField();

    public ByteArrayField oldKey = new ByteArrayField();

    @Override
    protected AbstractField[] fields() {
        return new AbstractField[] {keyNum, version, keyAuthentification, newKey, oldKey};
    }
}
