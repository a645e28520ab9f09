/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.dataDefinition.encodeur.desfire;

import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.fieldsTypes.AbstractField;
import com.fenvodex.trames.fieldsTypes.HexaStringField;

public class DataDeleteApp extends DataDefinition {

    public HexaStringField codeAID = new HexaStringField();

    @Override
    protected AbstractField[] fields() {
        return new AbstractField[] {codeAID};
    }
}
