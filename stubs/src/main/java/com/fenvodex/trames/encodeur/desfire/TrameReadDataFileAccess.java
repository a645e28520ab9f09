/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.encodeur.desfire;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.DataReadDataFileAccess;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.DataReadDataFileAccessAnswer;

public class TrameReadDataFileAccess extends AbstractTrame<DataReadDataFileAccess, DataReadDataFileAccessAnswer> {

    public static final int TYPE = 0x003B;

    public TrameReadDataFileAccess() {
        super(TYPE, new DataReadDataFileAccess(), new DataReadDataFileAccessAnswer());
    }
}
