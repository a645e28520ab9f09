/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.encodeur.desfire;

import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.DataAuthenticate;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.DataAuthenticateAnswer;

public class TrameAuthenticate extends AbstractTrame<DataAuthenticate, DataAuthenticateAnswer> {

    public static final int TYPE = 0x0031;

    public TrameAuthenticate() {
        super(TYPE, new DataAuthenticate(), new DataAuthenticateAnswer());
    }
}
