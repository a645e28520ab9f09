/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.fieldsTypes;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * A field of a frame's data: written and read in order, numbers big-endian, strings and byte
 * arrays with a two-byte length first.
 */
public abstract class AbstractField {

    public abstract void write(ByteArrayOutputStream out);

    public abstract void read(ByteBuffer in);
}
