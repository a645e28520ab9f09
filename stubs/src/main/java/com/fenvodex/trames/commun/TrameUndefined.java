/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.commun;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.ByteBufferLogger;
import com.fenvodex.trames.dataDefinition.commun.DataUndefined;

/** A frame of any TYPE, its DATA raw. */
public class TrameUndefined extends AbstractTrame<DataUndefined, DataUndefined> {

    public TrameUndefined() {
        super(-1, new DataUndefined(), new DataUndefined());
    }

    public TrameUndefined(int type, byte[] data) {
        this();
        this.type = type;
        getRequest().data.setValue(data);
    }

    /**
     * @throws IllegalArgumentException when the hex is not a whole frame
     */
    public void iniWithStringFullData(String hex) {
        iniWithStringFullData(ByteBufferLogger.toBytes(hex));
    }

    public void iniWithStringFullData(byte[] frame) {
        decode(frame, getRequest());
        type = typeOf(frame);
    }
}
