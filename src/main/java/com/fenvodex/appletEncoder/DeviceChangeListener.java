package com.fenvodex.appletEncoder;

import com.fenvodex.trames.communications.devices.DeviceConnected;

import java.util.EventListener;

/**
 * Interface to signal when a device is plugged or unplugged.
 */
public interface DeviceChangeListener extends EventListener
{
	/**
	 * Devices change.
	 * 
	 * @param iInfos
	 *            Datas of device
	 */
	public void deviceChange(DeviceConnected iInfos);
}
