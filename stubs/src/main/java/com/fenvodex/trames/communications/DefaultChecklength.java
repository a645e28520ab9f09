/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.communications;

import com.fenvodex.communication.CheckLengthExpectedListener;
import com.fenvodex.trames.AbstractTrame;

/** Frame length from the frame's header: 02, then LEN on two bytes, then LEN bytes and CHK. */
public class DefaultChecklength implements CheckLengthExpectedListener {

    @Override
    public int getExpectedLength(byte[] data) {
        if (data[0] != AbstractTrame.STX) {
            return -1;
        }
        return data.length < 3 ? 0 : ((data[1] & 0xFF) << 8 | data[2] & 0xFF) + 4;
    }
}
