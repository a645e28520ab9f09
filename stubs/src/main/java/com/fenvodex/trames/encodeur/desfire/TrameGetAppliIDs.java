/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.encodeur.desfire;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.DataGetAppIDsAnswer;

public class TrameGetAppliIDs extends AbstractTrame<DataDefinition, DataGetAppIDsAnswer> {

    public static final int TYPE = 0x0034;

    public TrameGetAppliIDs() {
        super(TYPE, new DataDefinition(), new DataGetAppIDsAnswer());
    }
}
