/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.dataDefinition.encodeur.desfire;

import com.fenvodex.trames.fieldsTypes.AbstractField;
import com.fenvodex.trames.fieldsTypes.ByteField;
import com.fenvodex.trames.fieldsTypes.ListField;

public class DataGetFileIDsAnswer extends DataDesfireAnswer {

    public ByteField nbFile = new ByteField();

    public ListField<ByteField> fileID = new ListField<>(nbFile, ByteField::new);

    @Override
    protected AbstractField[] fields() {
        return new AbstractField[] {errorCodeDesFire, nbFile, fileID};
    }
}
