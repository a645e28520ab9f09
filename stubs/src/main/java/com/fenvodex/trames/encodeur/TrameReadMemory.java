/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.encodeur;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.encodeur.DataReadMemory;
import com.fenvodex.trames.dataDefinition.encodeur.DataReadMemoryAnswer;

public class TrameReadMemory extends AbstractTrame<DataReadMemory, DataReadMemoryAnswer> {

    public static final int TYPE = 0x0011;

    public TrameReadMemory() {
        super(TYPE, new DataReadMemory(), new DataReadMemoryAnswer());
    }
}
