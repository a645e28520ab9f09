/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.encodeur.desfire;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.DataOpenCloseDialogDesfire;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.DataOpenCloseDialogDesfireAnswer;

public class TrameOpenCloseDialogDesfire extends AbstractTrame<DataOpenCloseDialogDesfire, DataOpenCloseDialogDesfireAnswer> {

    public static final int TYPE = 0x0030;

    public TrameOpenCloseDialogDesfire() {
        super(TYPE, new DataOpenCloseDialogDesfire(), new DataOpenCloseDialogDesfireAnswer());
    }
}
