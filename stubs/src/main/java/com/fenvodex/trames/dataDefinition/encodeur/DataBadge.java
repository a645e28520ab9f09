/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.dataDefinition.encodeur;

import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.fieldsTypes.AbstractField;
import com.fenvodex.trames.fieldsTypes.ByteField;
import com.fenvodex.trames.fieldsTypes.StringField;

public class DataBadge extends DataDefinition {

    public StringField code = new StringField();

    public StringField codeKey = new StringField();

    public ByteField color = new ByteField();

    public ByteField uc_SAK = new ByteField();

    @Override
    protected AbstractField[] fields() {
        return new AbstractField[] {code, codeKey, color, uc_SAK};
    }
}
