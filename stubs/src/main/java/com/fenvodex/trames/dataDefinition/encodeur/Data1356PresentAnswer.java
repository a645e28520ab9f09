/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.dataDefinition.encodeur;

public class Data1356PresentAnswer extends DataBadge {

    /** A DESFire card answers the SAK 0x20. */
    public boolean isDesfire() {
        return uc_SAK.intValue() == EnumCodingMifareAck.DESFIRE.getValue();
    }
}
