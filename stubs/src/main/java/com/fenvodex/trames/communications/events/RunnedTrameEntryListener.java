/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.communications.events;

import com.fenvodex.trames.communications.TrameEntry;

import java.util.EventListener;

/** Told each time an entry (or one of its child frames) has run. */
public interface RunnedTrameEntryListener extends EventListener {

    public void runned(TrameEntry entry, boolean result);
}
