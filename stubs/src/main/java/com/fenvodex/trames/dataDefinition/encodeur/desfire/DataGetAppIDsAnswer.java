/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.dataDefinition.encodeur.desfire;

import com.fenvodex.trames.fieldsTypes.AbstractField;
import com.fenvodex.trames.fieldsTypes.ByteField;
import com.fenvodex.trames.fieldsTypes.HexaStringField;
import com.fenvodex.trames.fieldsTypes.ListField;

public class DataGetAppIDsAnswer extends DataDesfireAnswer {

    public ByteField nbAppli = new ByteField();

    public ListField<HexaStringField> codeAID = new ListField<>(nbAppli, HexaStringField::new);

    @Override
    protected AbstractField[] fields() {
        return new AbstractField[] {errorCodeDesFire, nbAppli, codeAID};
    }
}
