/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.dataDefinition.encodeur.desfire;

import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.fieldsTypes.AbstractField;
import com.fenvodex.trames.fieldsTypes.ByteField;

public class DataDesfireAnswer extends DataDefinition {

    public ByteField errorCodeDesFire = new ByteField();

    @Override
    protected AbstractField[] fields() {
        return new AbstractField[] {errorCodeDesFire};
    }
}
