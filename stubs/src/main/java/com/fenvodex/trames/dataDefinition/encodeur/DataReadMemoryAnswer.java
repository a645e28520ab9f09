/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.dataDefinition.encodeur;

import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.fieldsTypes.AbstractField;
import com.fenvodex.trames.fieldsTypes.ByteArrayField;

public class DataReadMemoryAnswer extends DataDefinition {

    public ByteArrayField dump = new ByteArrayField();

    @Override
    protected AbstractField[] fields() {
        return new AbstractField[] {dump};
    }
}
