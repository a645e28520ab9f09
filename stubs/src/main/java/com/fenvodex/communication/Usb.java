/* Replacement of the maker's communication library (not to be had): written from its callers in appletEncoder. */
package com.fenvodex.communication;

import java.io.File;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/** A USB encoder, seen as the device node of its serial line; CTRL_USB watches the nodes come and go. */
public class Usb extends AbstractCommDevice {

    /** Extra node paths, comma separated, that the survey watches beside /dev/ttyACM*. */
    public static final String PORTS_PROPERTY = "encoder.usbPorts";

    public static final Controller CTRL_USB = new Controller();

    Usb(String path) {
        this.path = path;
    }

    public void setTimeToAutoData(int timeToAutoData) {
        this.timeToAutoData = timeToAutoData;
    }

    @Override
    public boolean isPlugable() {
        return true;
    }

    /** Told when a node is plugged or unplugged. */
    public interface UsbListener extends EventListener {

        public void plugged(Usb usb);

        public void unplugged(Usb usb);
    }

    /** The survey of the USB nodes: a thread that looks for them while enabled. */
    public static class Controller {

        private final Map<String, Usb> known = new LinkedHashMap<>();

        private final List<UsbListener> listeners = new CopyOnWriteArrayList<>();

        private volatile boolean surveyEnabled;

        private Thread survey;

        public void addUsbListener(UsbListener l) {
            listeners.add(l);
        }

        public synchronized List<Usb> getDevices() {
            return new ArrayList<>(known.values());
        }

        public synchronized void setSurveyEnabled(boolean enabled) {
            surveyEnabled = enabled;
            if (enabled && (survey == null || !survey.isAlive())) {
                // Not a daemon: the survey keeps the program alive until stop().
                survey = new Thread(this::survey, "usb survey");
                survey.start();
            }
        }

        /** Ends the survey and closes every node. */
        public void stop() {
            surveyEnabled = false;
            closeAll();
        }

        public synchronized void closeAll() {
            for (Usb u : known.values()) {
                u.close();
            }
        }

        /** Forgets the known nodes: the survey then plugs those present again. */
        public synchronized void clear() {
            known.clear();
        }

        private void survey() {
            while (surveyEnabled) {
                try {
                    Thread.sleep(300);
                    if (surveyEnabled) {
                        poll();
                    }
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    Logger.getLogger(Usb.class.getName()).log(Level.SEVERE, null, e);
                }
            }
        }

        private void poll() {
            Set<String> present = new HashSet<>();
            String[] nodes = new File("/dev").list((dir, name) -> name.startsWith("ttyACM"));
            for (String n : nodes == null ? new String[0] : nodes) {
                present.add("/dev/" + n);
            }
            for (String p : System.getProperty(PORTS_PROPERTY, "").split(",")) {
                if (!p.trim().isEmpty() && new File(p.trim()).exists()) {
                    present.add(p.trim());
                }
            }
            List<Usb> plugged = new ArrayList<>();
            List<Usb> unplugged = new ArrayList<>();
            synchronized (this) {
                for (String p : present) {
                    if (!known.containsKey(p)) {
                        Usb u = new Usb(p);
                        known.put(p, u);
                        plugged.add(u);
                    }
                }
                for (Usb u : new ArrayList<>(known.values())) {
                    if (!present.contains(u.getPath())) {
                        known.remove(u.getPath());
                        u.close();
                        unplugged.add(u);
                    }
                }
            }
            for (UsbListener l : listeners) {
                for (Usb u : unplugged) {
                    l.unplugged(u);
                }
                for (Usb u : plugged) {
                    l.plugged(u);
                }
            }
        }
    }
}
