/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.dataDefinition.encodeur;

import com.fenvodex.trames.dataDefinition.DataDefinition;
import com.fenvodex.trames.fieldsTypes.AbstractField;
import com.fenvodex.trames.fieldsTypes.ByteArrayField;
import com.fenvodex.trames.fieldsTypes.ByteField;

public class DataWriteKeySector1356 extends DataDefinition {

    public ByteField sectorNum = new ByteField();

    public ByteArrayField block0 = new ByteArrayField();

    public ByteArrayField block1 = new ByteArrayField();

    public ByteArrayField block2 = new ByteArrayField();

    public ByteArrayField block3 = new ByteArrayField();

    public ByteArrayField block4 = new ByteArrayField();

    public ByteArrayField block5 = new ByteArrayField();

    public ByteArrayField block6 = new ByteArrayField();

    public ByteArrayField block7 = new ByteArrayField();

    public ByteArrayField block8 = new ByteArrayField();

    public ByteArrayField block9 = new ByteArrayField();

    public ByteArrayField block10 = new ByteArrayField();

    public ByteArrayField block11 = new ByteArrayField();

    public ByteArrayField block12 = new ByteArrayField();

    public ByteArrayField block13 = new ByteArrayField();

    public ByteArrayField block14 = new ByteArrayField();

    @Override
    protected AbstractField[] fields() {
        return new AbstractField[] {sectorNum, block0, block1, block2, block3, block4, block5, block6, block7, block8, block9, block10, block11, block12, block13, block14};
    }
}
