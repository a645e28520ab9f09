/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.communications.events;

import com.fenvodex.trames.communications.devices.DeviceConnected;

import java.util.EventListener;

public interface PlugUsbDeviceListener extends EventListener {

    public void plug(DeviceConnected device);
}
