/* Replacement of the maker's communication library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.communication.config;

public class SerialCommDeviceConfig extends CommDeviceConfig {

    private final int baudRate;

    public SerialCommDeviceConfig(int baudRate) {
        this.baudRate = baudRate;
    }

    public int getBaudRate() {
        return baudRate;
    }
}
