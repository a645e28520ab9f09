/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.encodeur.desfire;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.DataChangeKey;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.DataChangeKeyAnswer;

public class TrameChangeKey extends AbstractTrame<DataChangeKey, DataChangeKeyAnswer> {

    public static final int TYPE = 0x0038;

    public TrameChangeKey() {
        super(TYPE, new DataChangeKey(), new DataChangeKeyAnswer());
    }
}
