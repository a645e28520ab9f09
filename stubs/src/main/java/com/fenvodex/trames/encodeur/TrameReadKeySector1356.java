/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.encodeur;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.encodeur.DataReadKeySector1356;
import com.fenvodex.trames.dataDefinition.encodeur.DataReadKeySector1356Answer;

public class TrameReadKeySector1356 extends AbstractTrame<DataReadKeySector1356, DataReadKeySector1356Answer> {

    public static final int TYPE = 0x0023;

    public TrameReadKeySector1356() {
        super(TYPE, new DataReadKeySector1356(), new DataReadKeySector1356Answer());
    }
}
