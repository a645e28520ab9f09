/* Replacement of the maker's communication library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.communication;

import java.util.EventListener;

/** Gets the frames that no waiting request took, while notify-on-data is on. */
public interface DeviceDataEventListener extends EventListener {

    public void dataEvent(byte[] data);
}
