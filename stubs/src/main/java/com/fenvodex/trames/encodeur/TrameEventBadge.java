/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.encodeur;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.dataDefinition.encodeur.DataBadge;

/**
 * A badge put on the reader, sent by the encoder unasked: TYPE 0x0020 from a 13.56 MHz encoder,
 * 0x2A20 from a 125 kHz reader.
 */
public class TrameEventBadge extends AbstractTrame<DataBadge, DataDefinition> {

    public static final int TYPE = 0x0020;

    public static final int TYPE_125 = 0x2A20;

    private boolean valid;

    public TrameEventBadge() {
        super(TYPE, new DataBadge(), new DataDefinition());
    }

    public void setData(byte[] frame) {
        type = typeOf(frame);
        try {
            decode(frame, getRequest());
            valid = type == TYPE || type == TYPE_125;
        } catch (RuntimeException e) {
            valid = false;
        }
    }

    public boolean isValid() {
        return valid;
    }
}
