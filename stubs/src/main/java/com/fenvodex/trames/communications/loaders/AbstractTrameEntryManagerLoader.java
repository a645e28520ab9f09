/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.communications.loaders;

import com.fenvodex.trames.communications.TrameEntryManager;

import java.io.InputStream;

/** Reads entries into a TrameEntryManager; a subclass a format. */
public abstract class AbstractTrameEntryManagerLoader {

    /**
     * @return false when the stream could not be read as this format
     */
    public abstract boolean load(TrameEntryManager manager, InputStream in);
}
