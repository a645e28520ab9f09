/* Replacement of the maker's communication library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.communication;

import com.fazecast.jSerialComm.SerialPort;
import com.fenvodex.communication.config.CommDeviceConfig;
import com.fenvodex.communication.config.SerialCommDeviceConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A serial port. */
public class Serial extends AbstractCommDevice {

    /** Extra port paths, comma separated, that enumPort gives beside the system's. */
    public static final String PORTS_PROPERTY = "encoder.serialPorts";

    /** The system's serial ports, then those the system property names that exist. */
    public static String[] enumPort() {
        List<String> ports = new ArrayList<>();
        for (SerialPort p : SerialPort.getCommPorts()) {
            ports.add(p.getSystemPortPath());
        }
        for (String p : System.getProperty(PORTS_PROPERTY, "").split(",")) {
            if (!p.trim().isEmpty() && new File(p.trim()).exists()) {
                ports.add(p.trim());
            }
        }
        return ports.toArray(new String[0]);
    }

    public List<CommDeviceConfig> getAviableConfigs() {
        return Collections.<CommDeviceConfig>singletonList(new SerialCommDeviceConfig(57600));
    }

    public void setPort(String port) {
        this.path = port;
    }

    public void setConfig(CommDeviceConfig config) {
        this.baudRate = ((SerialCommDeviceConfig) config).getBaudRate();
    }

    @Override
    public boolean isPlugable() {
        return false;
    }
}
