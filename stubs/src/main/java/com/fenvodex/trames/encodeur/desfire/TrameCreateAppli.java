/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.encodeur.desfire;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.DataCreateAppli;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.DataCreateAppliAnswer;

public class TrameCreateAppli extends AbstractTrame<DataCreateAppli, DataCreateAppliAnswer> {

    public static final int TYPE = 0x0035;

    public TrameCreateAppli() {
        super(TYPE, new DataCreateAppli(), new DataCreateAppliAnswer());
    }
}
