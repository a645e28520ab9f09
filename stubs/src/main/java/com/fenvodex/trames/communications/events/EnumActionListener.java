/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.communications.events;

/** What a TrameEntryManager does with a frame that failed: run it again, or stop. */
public enum EnumActionListener {
    CONTINUE,
    STOP,
}
