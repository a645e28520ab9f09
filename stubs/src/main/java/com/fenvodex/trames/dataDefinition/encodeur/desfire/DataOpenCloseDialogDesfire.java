/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.dataDefinition.encodeur.desfire;

import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.fieldsTypes.AbstractField;
import com.fenvodex.trames.fieldsTypes.EnumField;

public class DataOpenCloseDialogDesfire extends DataDefinition {

    public EnumField<EnumDesfireOpenCloseAction> action = new EnumField<>(EnumDesfireOpenCloseAction.OPEN);

    @Override
    protected AbstractField[] fields() {
        return new AbstractField[] {action};
    }
}
