/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.encodeur;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.dataDefinition.encodeur.DataGetBadgeMifareAnswer;

public class TrameGetBadgeMifare extends AbstractTrame<DataDefinition, DataGetBadgeMifareAnswer> {

    public static final int TYPE = 0x0022;

    public TrameGetBadgeMifare() {
        super(TYPE, new DataDefinition(), new DataGetBadgeMifareAnswer());
    }
}
