/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.commun;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.dataDefinition.commun.DataOpenCloseDialogAnswer;

public class TrameOpenCloseDialog extends AbstractTrame<DataDefinition, DataOpenCloseDialogAnswer> {

    public static final int TYPE = 0x0001;

    public TrameOpenCloseDialog() {
        super(TYPE, new DataDefinition(), new DataOpenCloseDialogAnswer());
    }
}
