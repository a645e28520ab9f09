/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.communications.devices;

import com.fenvodex.communication.AbstractCommDevice;

/** An encoder found on a line: its application id and firmware version, as its open dialog gave. */
public class DeviceConnected {

    private final AbstractCommDevice comm;

    private final int idApp;

    private final String version;

    public DeviceConnected(AbstractCommDevice comm, int idApp, String version) {
        this.comm = comm;
        this.idApp = idApp;
        this.version = version;
    }

    public AbstractCommDevice getComm() {
        return comm;
    }

    public int getIdApp() {
        return idApp;
    }

    public String getVersion() {
        return version;
    }

    public void close() {
        comm.close();
    }

    @Override
    public String toString() {
        return comm + " app " + idApp + " " + version;
    }
}
