/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.encodeur.desfire;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.DataChangeCardMasterKey;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.DataChangeCardMasterKeyAnswer;

public class TrameChangeCardMasterKey extends AbstractTrame<DataChangeCardMasterKey, DataChangeCardMasterKeyAnswer> {

    public static final int TYPE = 0x0032;

    public TrameChangeCardMasterKey() {
        super(TYPE, new DataChangeCardMasterKey(), new DataChangeCardMasterKeyAnswer());
    }
}
