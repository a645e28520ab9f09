/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.fieldsTypes;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** A list of fields whose count is the ByteField written before it. */
public class ListField<F extends AbstractField> extends AbstractField {

    private final ByteField count;

    private final Supplier<F> factory;

    private final List<F> items = new ArrayList<>();

    public ListField(ByteField count, Supplier<F> factory) {
        this.count = count;
        this.factory = factory;
    }

    public F getItem(int i) {
        return items.get(i);
    }

    public void add(F item) {
        items.add(item);
        count.setValue(items.size());
    }

    @Override
    public void write(ByteArrayOutputStream out) {
        for (F item : items) {
            item.write(out);
        }
    }

    @Override
    public void read(ByteBuffer in) {
        items.clear();
        for (int i = 0; i < (count.getValue() & 0xFF); i++) {
            F item = factory.get();
            item.read(in);
            items.add(item);
        }
    }
}
