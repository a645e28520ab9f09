/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.encodeur.desfire;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.DataGetFileIDsAnswer;

public class TrameGetFileIDs extends AbstractTrame<DataDefinition, DataGetFileIDsAnswer> {

    public static final int TYPE = 0x003A;

    public TrameGetFileIDs() {
        super(TYPE, new DataDefinition(), new DataGetFileIDsAnswer());
    }
}
