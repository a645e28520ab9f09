/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.commun;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.commun.DataLogin;
import com.fenvodex.trames.dataDefinition.commun.DataLoginAnswer;

public class TrameLogin extends AbstractTrame<DataLogin, DataLoginAnswer> {

    public static final int TYPE = 0x0010;

    public TrameLogin() {
        super(TYPE, new DataLogin(), new DataLoginAnswer());
    }
}
