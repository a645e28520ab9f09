/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.encodeur;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.encodeur.DataWriteKeySector1356;
import com.fenvodex.trames.dataDefinition.encodeur.DataWriteKeySector1356Answer;

public class TrameWriteKeySector1356 extends AbstractTrame<DataWriteKeySector1356, DataWriteKeySector1356Answer> {

    public static final int TYPE = 0x0024;

    public TrameWriteKeySector1356() {
        super(TYPE, new DataWriteKeySector1356(), new DataWriteKeySector1356Answer());
    }
}
