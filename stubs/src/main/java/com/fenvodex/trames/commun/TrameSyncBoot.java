/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.commun;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.dataDefinition.commun.DataSyncBoot;

public class TrameSyncBoot extends AbstractTrame<DataSyncBoot, DataDefinition> {

    public static final int TYPE = 0x0002;

    public TrameSyncBoot() {
        super(TYPE, new DataSyncBoot(), new DataDefinition());
    }
}
