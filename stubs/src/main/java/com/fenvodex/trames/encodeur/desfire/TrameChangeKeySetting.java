/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.encodeur.desfire;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.DataChangeKeySettingAnswer;

public class TrameChangeKeySetting extends AbstractTrame<DataDefinition, DataChangeKeySettingAnswer> {

    public static final int TYPE = 0x0033;

    public TrameChangeKeySetting() {
        super(TYPE, new DataDefinition(), new DataChangeKeySettingAnswer());
    }
}
