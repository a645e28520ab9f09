/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.communications.events;

import java.util.EventListener;

public interface DevicesListUpdatedListener extends EventListener {

    public void updated();
}
