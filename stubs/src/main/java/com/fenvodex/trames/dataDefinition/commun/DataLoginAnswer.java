/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.dataDefinition.commun;

import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.fieldsTypes.AbstractField;
import com.fenvodex.trames.fieldsTypes.StringField;

public class DataLoginAnswer extends DataDefinition {

    public StringField cypherPass = new StringField();

    @Override
    protected AbstractField[] fields() {
        return new AbstractField[] {cypherPass};
    }
}
