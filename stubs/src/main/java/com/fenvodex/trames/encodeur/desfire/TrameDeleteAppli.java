/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.encodeur.desfire;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.DataDeleteApp;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.DataDeleteAppAnswer;

public class TrameDeleteAppli extends AbstractTrame<DataDeleteApp, DataDeleteAppAnswer> {

    public static final int TYPE = 0x0037;

    public TrameDeleteAppli() {
        super(TYPE, new DataDeleteApp(), new DataDeleteAppAnswer());
    }
}
