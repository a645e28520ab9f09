/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.encodeur.desfire;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.DataWriteDataFileAccess;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.DataWriteDataFileAccessAnswer;

public class TrameWriteDataFileAccess extends AbstractTrame<DataWriteDataFileAccess, DataWriteDataFileAccessAnswer> {

    public static final int TYPE = 0x003C;

    public TrameWriteDataFileAccess() {
        super(TYPE, new DataWriteDataFileAccess(), new DataWriteDataFileAccessAnswer());
    }
}
