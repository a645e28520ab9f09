/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.dataDefinition.encodeur.desfire;

import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.fieldsTypes.AbstractField;
import com.fenvodex.trames.fieldsTypes.ByteArrayField;
import com.fenvodex.trames.fieldsTypes.ByteField;
import com.fenvodex.trames.fieldsTypes.EnumField;

public class DataAuthenticate extends DataDefinition {

    public EnumField<EnumDesfireCryptage> typeCrypt = new EnumField<>(EnumDesfireCryptage.DES);

    public ByteField keyNum = new ByteField();

    public ByteArrayField key = new ByteArrayField();

    @Override
    protected AbstractField[] fields() {
        return new AbstractField[] {typeCrypt, keyNum, key};
    }
}
