/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.encodeur.desfire;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.DataSelectApp;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.DataSelectAppAnswer;

public class TrameSelectAppli extends AbstractTrame<DataSelectApp, DataSelectAppAnswer> {

    public static final int TYPE = 0x0036;

    public TrameSelectAppli() {
        super(TYPE, new DataSelectApp(), new DataSelectAppAnswer());
    }
}
