/* Replacement of the maker's frame library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.trames.communications.devices;

import com.fenvodex.communication.AbstractCommDevice;
import com.fenvodex.communication.Serial;
import com.fenvodex.communication.Usb;
import com.fenvodex.communication.config.CommDeviceConfig;
import com.fenvodex.trames.commun.TrameOpenCloseDialog;
import com.fenvodex.trames.communications.DefaultChecklength;
import com.fenvodex.trames.communications.TrameEntry;
import com.fenvodex.trames.communications.events.DevicesListUpdatedListener;
import com.fenvodex.trames.communications.events.PlugUsbDeviceListener;
import com.fenvodex.trames.communications.events.UnplugUsbDeviceListener;
import com.fenvodex.trames.consts.Protocols;
import com.fenvodex.trames.dataDefinition.commun.DataOpenCloseDialogAnswer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The encoders found: the serial ports and the USB nodes, each asked for its open dialog and kept
 * when it answers one of the application ids looked for (any id when none is given).
 */
public class DevicesList {

    private final List<DeviceConnected> devices = new CopyOnWriteArrayList<>();

    private List<CommDeviceConfig> serialConfigs = new ArrayList<>();

    private Protocols[] testedProtocols = {Protocols.FDI};

    private int timeout = 1000;

    private int maxRetry = 1;

    private boolean stopOnOneDeviceDetect;

    private int[] appIds = {};

    private boolean usbFollowed;

    private final List<DevicesListUpdatedListener> updatedListeners = new CopyOnWriteArrayList<>();

    private final List<PlugUsbDeviceListener> plugListeners = new CopyOnWriteArrayList<>();

    private final List<UnplugUsbDeviceListener> unplugListeners = new CopyOnWriteArrayList<>();

    /**
     * @param async unused: scans run on the caller's thread
     */
    public DevicesList(boolean async) {
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setMaxRetry(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    public void setTestedProtocols(Protocols[] testedProtocols) {
        this.testedProtocols = testedProtocols;
    }

    public void setStopOnOneDeviceDetect(boolean stopOnOneDeviceDetect) {
        this.stopOnOneDeviceDetect = stopOnOneDeviceDetect;
    }

    public void addSerialAviableConfigs(CommDeviceConfig config) {
        serialConfigs.add(config);
    }

    /** A null list keeps the configurations that each serial port gives. */
    public void setSerialAviableConfigs(List<CommDeviceConfig> configs) {
        serialConfigs = configs == null ? new ArrayList<>() : new ArrayList<>(configs);
    }

    public List<DeviceConnected> getDevices() {
        return devices;
    }

    public DeviceConnected[] getArrayDevices() {
        return devices.toArray(new DeviceConnected[0]);
    }

    public void addOnListUpdatedListener(DevicesListUpdatedListener l) {
        updatedListeners.add(l);
    }

    public void addOnPlugUsbDeviceListener(PlugUsbDeviceListener l) {
        plugListeners.add(l);
    }

    public void addOnUnplugUsbDeviceListener(UnplugUsbDeviceListener l) {
        unplugListeners.add(l);
    }

    public void init(int[] ids) {
        init(false, ids);
    }

    /**
     * Scans the serial ports and, with withUsb, the USB nodes, then follows the nodes plugged and
     * unplugged when a listener asks to hear of them.
     */
    public void init(boolean withUsb, int... ids) {
        scan(withUsb, ids);
    }

    /** Scans the serial ports again; an empty id list keeps the ids of the last scan. */
    public void updateSerials(int[] ids) {
        if (ids.length > 0) {
            appIds = ids;
        }
        for (DeviceConnected d : devices) {
            if (d.getComm() instanceof Serial && !Arrays.asList(Serial.enumPort()).contains(d.getComm().getPath())) {
                devices.remove(d);
            }
        }
        scanSerials();
        fireUpdated();
    }

    private void scan(boolean withUsb, int[] ids) {
        appIds = ids == null ? new int[0] : ids;
        scanSerials();
        if (withUsb && !isFull()) {
            if (!plugListeners.isEmpty() || !unplugListeners.isEmpty()) {
                followUsb();
            }
            for (Usb u : Usb.CTRL_USB.getDevices()) {
                probeUsb(u);
            }
        }
        fireUpdated();
    }

    private synchronized void followUsb() {
        if (!usbFollowed) {
            usbFollowed = true;
            Usb.CTRL_USB.addUsbListener(new Usb.UsbListener() {
                @Override
                public void plugged(Usb usb) {
                    drop(usb, true);
                    DeviceConnected d = probeUsb(usb);
                    if (d != null) {
                        for (PlugUsbDeviceListener l : plugListeners) {
                            l.plug(d);
                        }
                    }
                }

                @Override
                public void unplugged(Usb usb) {
                    drop(usb, false);
                }
            });
        }
    }

    /** Drops the devices on the node unplugged, or on an earlier line of the node plugged again. */
    private void drop(Usb usb, boolean plugged) {
        for (DeviceConnected d : devices) {
            if (d.getComm().getPath().equals(usb.getPath()) && (d.getComm() != usb || !plugged)) {
                devices.remove(d);
                for (UnplugUsbDeviceListener l : unplugListeners) {
                    l.unplug(d);
                }
            }
        }
    }

    private synchronized void scanSerials() {
        for (String port : Serial.enumPort()) {
            if (isFull() || isListed(port)) {
                continue;
            }
            Serial s = new Serial();
            s.setPort(port);
            for (CommDeviceConfig config : serialConfigs.isEmpty() ? s.getAviableConfigs() : serialConfigs) {
                s.setConfig(config);
                DeviceConnected d = probe(s);
                s.close();
                if (d != null) {
                    devices.add(d);
                    break;
                }
            }
        }
    }

    private synchronized DeviceConnected probeUsb(Usb usb) {
        if (isFull() || isListed(usb.getPath())) {
            return null;
        }
        DeviceConnected d = probe(usb);
        if (d != null) {
            devices.add(d);
        }
        return d;
    }

    /** The device on the line when it answers the open dialog with one of the ids looked for. */
    private DeviceConnected probe(AbstractCommDevice comm) {
        if (!comm.connect()) {
            return null;
        }
        comm.setDefaultChecklength(new DefaultChecklength());
        TrameOpenCloseDialog dialog = new TrameOpenCloseDialog();
        TrameEntry entry = new TrameEntry(dialog);
        entry.setTimeout(timeout);
        entry.setMaxRetry(maxRetry);
        if (!entry.run(comm, testedProtocols[0])) {
            return null;
        }
        DataOpenCloseDialogAnswer a = dialog.getAnswer();
        int id = a.idApplication.getValue() & 0xFF;
        boolean wanted = appIds.length == 0;
        for (int i : appIds) {
            wanted |= i == id;
        }
        return wanted ? new DeviceConnected(comm, id, a.version.getValue()) : null;
    }

    private boolean isFull() {
        return stopOnOneDeviceDetect && !devices.isEmpty();
    }

    private boolean isListed(String path) {
        for (DeviceConnected d : devices) {
            if (path.equals(d.getComm().getPath())) {
                return true;
            }
        }
        return false;
    }

    private void fireUpdated() {
        for (DevicesListUpdatedListener l : updatedListeners) {
            l.updated();
        }
    }
}
