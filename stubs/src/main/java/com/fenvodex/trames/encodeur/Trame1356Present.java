/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.encodeur;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.dataDefinition.encodeur.Data1356PresentAnswer;

public class Trame1356Present extends AbstractTrame<DataDefinition, Data1356PresentAnswer> {

    public static final int TYPE = 0x0021;

    public Trame1356Present() {
        super(TYPE, new DataDefinition(), new Data1356PresentAnswer());
    }
}
