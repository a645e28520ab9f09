/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.errors;

import com.fenvodex.trames.AbstractTrame;

/** A frame that failed; mustStop when going on is pointless (no answer). */
public class TrameNotification {

    private final AbstractTrame<?, ?> trame;

    private final boolean mustStop;

    public TrameNotification(AbstractTrame<?, ?> trame, boolean mustStop) {
        this.trame = trame;
        this.mustStop = mustStop;
    }

    public AbstractTrame<?, ?> getTrame() {
        return trame;
    }

    public boolean isMustStop() {
        return mustStop;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " on " + trame;
    }
}
