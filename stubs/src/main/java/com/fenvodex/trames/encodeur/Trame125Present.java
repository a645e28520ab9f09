/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.encodeur;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.dataDefinition.encodeur.Data125PresentAnswer;

public class Trame125Present extends AbstractTrame<DataDefinition, Data125PresentAnswer> {

    public static final int TYPE = 0x2A21;

    public Trame125Present() {
        super(TYPE, new DataDefinition(), new Data125PresentAnswer());
    }
}
