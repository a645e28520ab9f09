/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.dataDefinition.encodeur;

import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.fieldsTypes.AbstractField;
import com.fenvodex.trames.fieldsTypes.ByteField;
import com.fenvodex.trames.fieldsTypes.EnumField;
import com.fenvodex.trames.fieldsTypes.StringField;

public class DataGetBadgeMifareAnswer extends DataDefinition {

    public ByteField format = new ByteField();

    public StringField code = new StringField();

    public EnumField<EnumCodingMifareAck> sak = new EnumField<>(EnumCodingMifareAck.MIFARE_1K);

    @Override
    protected AbstractField[] fields() {
        return new AbstractField[] {format, code, sak};
    }
}
