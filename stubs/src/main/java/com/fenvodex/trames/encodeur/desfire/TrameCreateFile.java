/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.encodeur.desfire;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.DataCreateFile;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.DataCreateFileAnswer;

public class TrameCreateFile extends AbstractTrame<DataCreateFile, DataCreateFileAnswer> {

    public static final int TYPE = 0x0039;

    public TrameCreateFile() {
        super(TYPE, new DataCreateFile(), new DataCreateFileAnswer());
    }
}
