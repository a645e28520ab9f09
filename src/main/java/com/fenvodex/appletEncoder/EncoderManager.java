/*
 * Drives a badge encoder reached over a serial or USB link. A DevicesList finds the encoders, one
 * of them is kept as the selected device, and request/answer frames are sent to it through
 * TrameEntry. Badge events, device changes and progress steps are passed on to the registered
 * listeners. start() must run first: it hooks the list's update, plug and unplug events to
 * updateEncodeurInfo, and that method selects the first device found through setDeviceSelected,
 * which connects it and attaches a badge-event listener. Most operations switch off
 * unsolicited-data notification while their frames run and restore it in a finally block. The
 * DESFire operations open a dialog, classify the badge by trial authentication, chain helpers that
 * write DESFire error codes into the shared badgeDesFire field, and always close the dialog.
 */
package com.fenvodex.appletEncoder;

import com.fenvodex.appletEncoder.desfire.AppliDesfire;
import com.fenvodex.appletEncoder.desfire.BadgeDesFire;
import com.fenvodex.appletEncoder.desfire.EnumDesfireTypeBadge;
import com.fenvodex.appletEncoder.desfire.EnumErrorDesfire;
import com.fenvodex.appletEncoder.desfire.EnumFileControlType;
import com.fenvodex.appletEncoder.desfire.FileDesFire;
import com.fenvodex.communication.CheckLengthExpectedListener;
import com.fenvodex.communication.DeviceDataEventListener;
import com.fenvodex.communication.Serial;
import com.fenvodex.communication.Usb;
import com.fenvodex.communication.config.CommDeviceConfig;
import com.fenvodex.communication.config.SerialCommDeviceConfig;
import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.ByteBufferLogger;
import com.fenvodex.trames.commun.TrameLoadFirmware;
import com.fenvodex.trames.commun.TrameOpenCloseDialog;
import com.fenvodex.trames.commun.TrameSyncBoot;
import com.fenvodex.trames.commun.TrameUndefined;
import com.fenvodex.trames.communications.DefaultChecklength;
import com.fenvodex.trames.communications.TrameEntry;
import com.fenvodex.trames.communications.devices.DeviceConnected;
import com.fenvodex.trames.communications.devices.DevicesList;
import com.fenvodex.trames.communications.events.DevicesListUpdatedListener;
import com.fenvodex.trames.communications.events.PlugUsbDeviceListener;
import com.fenvodex.trames.communications.events.RunnedTrameEntryListener;
import com.fenvodex.trames.communications.events.TrameNotificationListener;
import com.fenvodex.trames.communications.events.UnplugUsbDeviceListener;
import com.fenvodex.trames.consts.Protocols;
import com.fenvodex.trames.dataDefinition.encodeur.DataBadge;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.EnumDesfireCryptage;
import com.fenvodex.trames.dataDefinition.encodeur.desfire.EnumDesfireOpenCloseAction;
import com.fenvodex.trames.encodeur.Trame125Present;
import com.fenvodex.trames.encodeur.Trame1356Present;
import com.fenvodex.trames.encodeur.TrameEventBadge;
import com.fenvodex.trames.encodeur.TrameGetBadgeMifare;
import com.fenvodex.trames.encodeur.TrameReadKeySector1356;
import com.fenvodex.trames.encodeur.TrameReadMemory;
import com.fenvodex.trames.encodeur.TrameWriteKeySector1356;
import com.fenvodex.trames.encodeur.desfire.TrameAuthenticate;
import com.fenvodex.trames.encodeur.desfire.TrameChangeCardMasterKey;
import com.fenvodex.trames.encodeur.desfire.TrameChangeKey;
import com.fenvodex.trames.encodeur.desfire.TrameChangeKeySetting;
import com.fenvodex.trames.encodeur.desfire.TrameCreateAppli;
import com.fenvodex.trames.encodeur.desfire.TrameCreateFile;
import com.fenvodex.trames.encodeur.desfire.TrameDeleteAppli;
import com.fenvodex.trames.encodeur.desfire.TrameFormatPICC;
import com.fenvodex.trames.encodeur.desfire.TrameGetAppliIDs;
import com.fenvodex.trames.encodeur.desfire.TrameGetFileIDs;
import com.fenvodex.trames.encodeur.desfire.TrameOpenCloseDialogDesfire;
import com.fenvodex.trames.encodeur.desfire.TrameReadDataFileAccess;
import com.fenvodex.trames.encodeur.desfire.TrameSelectAppli;
import com.fenvodex.trames.encodeur.desfire.TrameWriteDataFileAccess;
import com.fenvodex.trames.fieldsTypes.ByteField;
import com.fenvodex.trames.fieldsTypes.HexaStringField;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * One instance owns one device list, one selection and one listener list. The public operations
 * act on whichever device is selected when they are called, and return false, null or "ERROR" when
 * none is.
 */
public class EncoderManager {

    /**
     * Set by start() and cleared by stop(). send() and every fire method check it, so nothing is
     * sent or delivered before start().
     */
    private volatile boolean started = false;
    /**
     * Read and written through the synchronized getter and setter, but initEncodeur,
     * addDeviceChangeListener and setCheckBadgeEvent also touch it directly.
     */
    private DeviceConnected deviceSelected;
    /**
     * The constructor configures it with a 250 timeout, 2 retries, only the FDI protocol, and a
     * serial configuration at 57600 baud. initEncodeur attaches the listeners that keep the
     * selection in step with it.
     */
    private final DevicesList listDevices = new DevicesList(false);
    /**
     * Set only by stop(), and nothing shown clears it afterwards. Once it is set,
     * updateEncodeurInfo deselects instead of selecting, and every fire method stays silent.
     */
    private boolean stopPending;    
    /**
     * A single list holds every listener kind. Each add method returns the new index as the id
     * that removeListener takes. Slots are nulled rather than removed, so later ids keep pointing
     * at their own listeners, and the fire methods use instanceof to pick their kind and skip the
     * nulls.
     */
    private ArrayList<EventListener> listeners;
    /**
     * Collects every device returned by a findDevice scan, so that stop() can close them. The list
     * is never emptied.
     */
    private ArrayList<DeviceConnected> findedDevices;
    /**
     * The total step count sent with each progress event. updateFirmware sets it before its frames
     * run and puts it back to -1 at the end.
     */
    private int maxProgress;
    /**
     * The application ids passed to listDevices.init when start() runs discovery. It is {0} unless
     * the String constructor parses others.
     */
    private int[] appId;
    
    
    /**
     * When true, and the selected device's version string compares at or below "fv1324",
     * keyPresent tries TrameGetBadgeMifare before Trame1356Present.
     */
    private boolean readAllBadge1356;
    /**
     * Whether the selected device's comm reports unsolicited data, which is how badge events reach
     * dataListener. It is applied on each selection and on each change made through
     * setCheckBadgeEvent.
     */
    private boolean checkBadgeEvent;

    /**
     * Patern Desfire en cours de traitement
     */
    private BadgeDesFire badgeDesFire;

    /** The badge event listener on the selected device's comm. */
    private DeviceDataEventListener dataListener;
    
    /**
     * A single static instance, shared by every manager, that is installed as the default length
     * check on each newly selected comm.
     */
    private static final CheckLengthExpectedListener defaultChecklength = new DefaultChecklength();
    
    

    /**
     * Only stores settings: no port is opened and no scan runs until start().
     */
    public EncoderManager() {
        listDevices.setTimeout(250);
        listDevices.setMaxRetry(2); 
        listDevices.setTestedProtocols(new Protocols[]{Protocols.FDI});
        listDevices.addSerialAviableConfigs(new SerialCommDeviceConfig(57600));
        stopPending = false;
        listeners = new ArrayList<>();
        findedDevices = new ArrayList<>();
        maxProgress = -1;
        appId = new int[1];
        appId[0] = 0;
        readAllBadge1356 = false;
        checkBadgeEvent = true;
    }
    
    /**
     * Takes a comma-separated list of ids for discovery. A null argument keeps the default {0}.
     */
    public EncoderManager(String appIds) {
        this();
        if (appIds != null) {
            try {
                String[] ids = appIds.split(",");
                appId = new int[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    // Integer.decode accepts decimal, "0x"/"#" hex and leading-zero octal, so
                    // "0x2A, 12" gives {42, 12}: spaces around an id are trimmed. appId is
                    // already resized before the loop. A failure, which is logged, therefore
                    // leaves the later slots at 0: "5,x,7" gives {5, 0, 0}.
                    appId[i] = Integer.decode(ids[i].trim());
                }
            } catch (Exception e) {
                // A parse failure is logged and not rethrown, so the object is still usable with
                // whatever appId ended up holding.
                Logger.getLogger(EncoderManager.class.getName()).log(Level.SEVERE, "appIds : " + appIds, e);
            }
        }


    }
    
    /**
     * Synchronized together with setDeviceSelected, so a caller never sees a selection that is
     * half switched.
     */
    public synchronized DeviceConnected getDeviceSelected() {
        return deviceSelected;
    }

    /**
     * Switches the selection. The old device has its notification turned off and its data listener
     * removed, and a serial comm is closed on a separate thread so this synchronized call does not
     * wait for the close. The new device is connected when it is serial, given the default length
     * check and a data listener, and its notification is set from checkBadgeEvent. Device-change
     * listeners are notified on every call.
     */
    public synchronized void setDeviceSelected(DeviceConnected device) {
        // A device that is equal to the current one keeps its comm open and its listener attached,
        // because this release step is skipped.
        if (deviceSelected!=null && !deviceSelected.equals(device)) {   
                deviceSelected.getComm().setNotifyOnData(false);
                deviceSelected.getComm().removeDataEventListener(dataListener);
                if (deviceSelected.getComm() instanceof Serial) {
                    final Serial lastCom = (Serial) deviceSelected.getComm();
                    // The close runs off the caller's thread, so the port may still be closing
                    // when the method returns.
                    new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                lastCom.close();
                            }}
                        ).start();
                }
        }
        // Passing the object that is already selected does no connecting or setup, and only the
        // change notification at the end runs.
        if (device!=null && device==deviceSelected) {
            
        }
        else {
            // Only serial comms are connected here. A failed or throwing connect turns the new
            // selection into null and drops the device from the list, so that updateEncodeurInfo
            // below does not select it again.
            if (device!=null && device.getComm() instanceof Serial) {
                try {
                    if (!device.getComm().connect()) {
                        // The device is removed from the shared list itself, so it stays
                        // unselectable until a later scan adds it back.
                        listDevices.getDevices().remove(device);
                        device = null;
                    }
                }
                catch (Exception e) {
                    listDevices.getDevices().remove(device);
                    device = null;
                }
            }
            deviceSelected = device;
            // This call can re-enter setDeviceSelected. For example, a null selection made while
            // the list still holds devices makes updateEncodeurInfo select get(0) in a nested
            // call, and that nested call does the setup.
            updateEncodeurInfo();
            // Only the call that selected this device sets it up: a nested call has set up its
            // own selection already.
            if (deviceSelected!=null && deviceSelected==device) {
                deviceSelected.getComm().setDefaultChecklength(defaultChecklength);
                // Each time a device is selected, a data listener is added to that comm object; it
                // is removed when another device is selected.
                deviceSelected.getComm().addDataEventListener(dataListener = new DeviceDataEventListener() {
                    // Runs for every unsolicited data block from the comm. The block is parsed
                    // once as a generic frame only to read its message type.
                    public void dataEvent(byte[] data) {
                        TrameUndefined brutTrame = new TrameUndefined();
                        brutTrame.iniWithStringFullData(data);
                        // Both badge message types, TYPE_125 and TYPE, are decoded by the same
                        // TrameEventBadge class.
                        if (brutTrame.getMessageType() == TrameEventBadge.TYPE_125 || brutTrame.getMessageType() == TrameEventBadge.TYPE) {
                            try {
                                TrameEventBadge badge = new TrameEventBadge();
                                badge.setData(data);
                                // Frames that do not pass isValid are dropped without a log entry.
                                if (badge.isValid()) {
                                    Logger.getLogger("application").log(Level.INFO, "dataEvent : {0}", badge.toString());
                                    fireReceiveBadge(badge);
                                }
                            }
                            catch (Throwable e) {
                                Logger.getLogger("application").log(Level.SEVERE, "message", e);
                            }
                        }
                    }
                });
                if (deviceSelected.getComm() instanceof Usb) {
                    ((Usb) deviceSelected.getComm()).setTimeToAutoData(50);
                }
                // The listener is attached whatever the flag says. Notification alone decides
                // whether badge events arrive.
                deviceSelected.getComm().setNotifyOnData(isCheckBadgeEvent());
            }
        }
        // Listeners hear about every call, including a null selection and an unchanged one, but
        // only between start() and stop().
        fireDeviceSelectedChange(deviceSelected);
    }

    /**
     * Shuts everything down. stopPending is set first, so selection updates and fire methods
     * triggered while devices close stay inactive. Then the selected device, the USB controller
     * and every device found by findDevice are closed, and started is cleared.
     */
    public void stop() {
        Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "EncoderManager.stop");
        stopPending = true;
        if (getDeviceSelected()!=null) {
            getDeviceSelected().close();
            Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "EncoderManager dev closed");
        }
        Usb.CTRL_USB.stop();
        for (DeviceConnected dev : findedDevices) {
            dev.close();
            Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "EncoderManager dev closed : {0}", dev);
        }
        started = false;
        Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "EncoderManager.stopped");
    }

    /**
     * Does nothing while already started. The first call clears the selection, registers the list
     * listeners and schedules discovery.
     */
    public void start() {
        Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "EncoderManager.start");
        if (!started) {
            started = true;
            initEncodeur();
        }
    }

    /**
     * Creates a frame by reflection from a fully qualified class name, using its no-argument
     * constructor. A missing class, a failed constructor, or a class that is not an AbstractTrame
     * are all logged, and null is returned.
     */
    public AbstractTrame getNewTrame(String nom) {
        try {
            return (AbstractTrame)Class.forName(nom).newInstance();
        } catch (Exception e) {
            Logger.getLogger(EncoderManager.class.getName()).log(Level.SEVERE, null, e);
        }
        return null;
    }

    /**
     * The new manager is handed this object's listener list; it skips the null slots.
     */
    public AppletTrameEntryManager getNewTrameEntryManager() {

        // The manager receives this object's listener list, null slots included.
        AppletTrameEntryManager out = new AppletTrameEntryManager();
        out.addAppletListeners(listeners);

        return out;
    }


    /**
     * Looks for an encoder that answers with one of the given application ids. If the current
     * selection already has one of them, it is returned without scanning. Otherwise a separate,
     * temporary DevicesList scans the given serial configurations and stops at the first device
     * found. Returns null when nothing answers or when appId is null.
     */
    public DeviceConnected findDevice(List<CommDeviceConfig> collections, Protocols protocol, int ...appId) {
        if (appId!=null) {
            // An empty id array skips this shortcut but still runs the scan below with no ids.
            if (getDeviceSelected() != null) {
                for (int i = 0; i < appId.length; i++) {
                    if (getDeviceSelected().getIdApp() == appId[i]) {
                        return getDeviceSelected();
                    }
                }
            }

            // The temporary list has the same timeout and retries as listDevices, but its own
            // configurations and protocol. Its results never reach listDevices or the selection.
            DevicesList dev = new DevicesList(false);
            dev.setTimeout(250);
            dev.setMaxRetry(2);
            dev.setStopOnOneDeviceDetect(true);
            dev.setSerialAviableConfigs(collections);
            if (protocol != null) {
                dev.setTestedProtocols(new Protocols[]{protocol});
            }
            dev.init(true, appId);
            DeviceConnected[] devC = dev.getArrayDevices();
            if (devC.length > 0) {
                // The device is recorded so that stop() closes it, even though it is never
                // selected.
                findedDevices.add(devC[0]);
                // A comm that is not pluggable is closed before the device is returned, so the
                // port is released. The caller must reconnect before using it.
                if (!devC[0].getComm().isPlugable()) {
                    devC[0].getComm().close();
                }
                return devC[0];
            }
        }
        return null;
    }

    /**
     * Wraps a single configuration in a list for the main overload.
     */
    public DeviceConnected findDevice(CommDeviceConfig collection, Protocols protocol, int... appId) {
        List<CommDeviceConfig> list = new ArrayList<CommDeviceConfig>();
        list.add(collection);
        return findDevice(list, protocol, appId);
    }

    /**
     * The cast to List picks the list overload. A bare null would match both the List and the
     * CommDeviceConfig versions, and the call would be ambiguous.
     */
    public DeviceConnected findDevice(int... appId) {
        return findDevice((List< CommDeviceConfig>) null, (Protocols) null, appId);
    }

    /**
     * Returns false without sending unless the manager is started, the frame is not null and a
     * device is selected. Otherwise it returns the result of TrameEntry.run. Unlike keyPresent, it
     * neither connects the comm nor pauses notification.
     */
    public boolean send(AbstractTrame trame, Protocols prot) {
        if (isStarted() && trame!=null && getDeviceSelected()!=null) {
            TrameEntry entry = new TrameEntry(trame);
            return entry.run(getDeviceSelected().getComm(), prot);
        }
        return false;
    }

    public boolean send(AbstractTrame trame) {
        return send(trame, Protocols.FDI);
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Every read of the flag is also logged at INFO level.
     */
    public boolean isReadAllBadge1356() {
        Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "isReadAllBadge1356 : " + readAllBadge1356);
        return readAllBadge1356;
    }

    public void setReadAllBadge1356(boolean readAllBadge1356) {
        Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "setReadAllBadge1356 : " + readAllBadge1356);
        this.readAllBadge1356 = readAllBadge1356;
    }

    public boolean isCheckBadgeEvent() {
        return checkBadgeEvent;
    }

    /**
     * Acts only when the value changes. With no device selected the comm update fails inside the
     * try and is dropped, so the flag is only stored, and setDeviceSelected applies it at the next
     * selection.
     */
    public void setCheckBadgeEvent(boolean checkBadgeEvent) {
        Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "setCheckBadgeEvent : " + checkBadgeEvent );
        if (this.checkBadgeEvent != checkBadgeEvent) {
            this.checkBadgeEvent = checkBadgeEvent;
            try {
                if (deviceSelected.getComm()!=null)
                    deviceSelected.getComm().setNotifyOnData(checkBadgeEvent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The returned index is the id to pass to removeListener. Ids are never reused, because
     * removal only nulls a slot.
     */
    public int addReceiveBadgeListener(ReceiveBadgeListener o) {
        listeners.add(o);
        return listeners.size()-1;
    }
    
    /**
     * The new listener is called right away with the current selection, even before start(). Later
     * changes reach it only between start() and stop().
     */
    public int addDeviceChangeListener(DeviceChangeListener o) {
        listeners.add(o);
        o.deviceChange(deviceSelected);
        return listeners.size()-1;
    }
    
    public int addProgressUpdateListener(ProgressUpdateListener o) {
        listeners.add(o);
        return listeners.size()-1;
    }
    
    public int addNotificationTrameListener(TrameNotificationListener o) {
        listeners.add(o);
        return listeners.size()-1;
    }
    
    public int addTrameSentListener(RunnedTrameEntryListener o) {
        listeners.add(o);
        return listeners.size()-1;
    }
    
    public int addPasswordFailListener(PasswordFailListener o) {
        listeners.add(o);
        return listeners.size()-1;
    }
    
    /**
     * Nulls the slot so that other ids stay valid. An id out of range is ignored through the empty
     * catch.
     */
    public void removeListener(int id) {
        try {
            listeners.set(id, null);
        }
        catch (Exception e) {}
    }

    /**
     * A manual test harness: it starts the manager, then after three seconds on the Swing thread
     * runs discovery with id 0 if nothing is selected yet, shows the test dialogs and exits.
     */
    public static void main(String[] args) throws URISyntaxException, MalformedURLException, IOException, Exception {

        final EncoderManager em = new EncoderManager();
        em.start();

        // The timer would repeat, but System.exit at the end of its first action stops it.
        Timer t = new Timer(3000, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                if (em.getDeviceSelected()==null) {
                    em.listDevices.init(new int[] {0});
                }
                em.test();
                JOptionPane.showMessageDialog(null, "stop");
                System.exit(0);
            }

        });
        t.start();
    }
    
    /**
     * Shows the result of keyPresent and then the read of sector 0 in dialogs. A failed read shows
     * "ERROR".
     */
    public void test() {

        JOptionPane.showMessageDialog(null, keyPresent());
        JOptionPane.showMessageDialog(null, readKeySector(0));
    }

    /**
     * Logs the requested notification state and then the state the comm reports back. Does nothing
     * when no device is selected.
     */
    public void setNotifyOnData(boolean active) {
        if(getDeviceSelected()!=null) {
            Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "active value :{0}", active);
            getDeviceSelected().getComm().setNotifyOnData(active);
            Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "isactive :{0}", getDeviceSelected().getComm().isNotifyOnData()); 
        }
    }

    /**
     * True exactly when a device is selected. It does not check that the device still answers.
     */
    public boolean EncoderPresent() {
        return getDeviceSelected()!=null;
    }

    /**
     * Reports whether a badge is on the reader. When fire is true, the badge is also sent to
     * ReceiveBadgeListener listeners. When isDesfire is true on the Trame1356Present path, the
     * result is whether that answer reports a DESFire badge. Returns false when there is no
     * device, the connect fails, no answer arrives, or anything is thrown.
     */
    public boolean keyPresent(boolean fire, boolean isDesfire) {
        if (getDeviceSelected()!=null && getDeviceSelected().getComm().connect()) {
            try {
            // The notification state saved here is restored by the inner finally on every return
            // path, so polling for a badge leaves badge events as they were.
            boolean dataNotify = getDeviceSelected().getComm().isNotifyOnData();
            try {
                getDeviceSelected().getComm().setNotifyOnData(false);
                // Devices whose application id is 42 are polled with Trame125Present and a 410
                // timeout. Every other id takes the Trame1356Present path below.
                if (getDeviceSelected().getIdApp()==42) {    
                    Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "Lecteur 125K");
                    TrameEntry ent = new TrameEntry(new Trame125Present());
                    ent.setTimeout(410);
                    if (!ent.run(getDeviceSelected().getComm()))
                        return false;
                    else {
                        if (fire)
                            fireReceiveBadge((Trame125Present)ent.getTrame());
                        return true;
                    }
                        
                }
                else {   
                    // This is a plain string comparison. For example, "fv1300" compares below
                    // "fv1324" and takes this path, while "fv1400" does not. This early return
                    // gives true whatever isDesfire is.
                    if (isReadAllBadge1356() && getDeviceSelected().getVersion().compareTo("fv1324")<=0) {    
                        TrameGetBadgeMifare getBadgeMifare = new TrameGetBadgeMifare();
                        TrameEntry ent = new TrameEntry(getBadgeMifare);
                        if (ent.run(getDeviceSelected().getComm())) {
                            // A format value of 1, or a run that fails, falls through to
                            // Trame1356Present below.
                            if (((TrameGetBadgeMifare)ent.getTrame()).getAnswer().format.intValue()!=1) {
                                if (fire)
                                    fireReceiveBadge((TrameGetBadgeMifare)ent.getTrame());
                                return true;
                            }
                        }
                    }
                
                    TrameEntry ent = new TrameEntry(new Trame1356Present());

                    if (!ent.run(getDeviceSelected().getComm()))
                        return false;
                    else {
                        if (fire)
                            fireReceiveBadge((Trame1356Present)ent.getTrame());
                        if (isDesfire)
                            return ((Trame1356Present)ent.getTrame()).getAnswer().isDesfire();
                        else
                            return true;
                    }
                }            
            }
            finally {
                getDeviceSelected().getComm().setNotifyOnData(dataNotify);
            }
            }
            catch (Throwable e) {
                e.printStackTrace();
                Logger.getLogger(EncoderManager.class.getName()).log(Level.SEVERE, null, e);
            }
        }
        
        return false;
    }

    public boolean desfirePresent() {
        return keyPresent(false, true);
    }
    
    public boolean keyPresent(boolean fire) {
        return keyPresent(fire, false);
    }

    public boolean keyPresent() {
        return keyPresent(false);
    }

    
    /**
     * Sends a raw frame, given as the full data string parsed by TrameUndefined. It returns that
     * frame whether or not the exchange succeeded, so the caller must inspect it. Returns null
     * when there is no device, the connect fails, or an exception is thrown. Notification is not
     * paused.
     */
    public AbstractTrame sendGenericTrame(String data, int timeOut, int maxRetry) {
        try {
            if (getDeviceSelected()==null)
                return null;


            TrameUndefined trame = new TrameUndefined();
            trame.iniWithStringFullData(data);
            TrameEntry entry = new TrameEntry(trame);
            // A zero or negative timeout or retry count leaves the TrameEntry defaults in place.
            if (timeOut>0) {
                entry.setTimeout(timeOut);
            }
            if (maxRetry>0) {
                entry.setMaxRetry(maxRetry);
            }
            if(getDeviceSelected().getComm().connect()==false) return null;
            entry.run(getDeviceSelected().getComm());      
            return entry.getTrame();
        }
        catch (Exception e) {
            Logger.getLogger(EncoderManager.class.getName()).log(Level.SEVERE, null, e);
        }
        return null;
    }
    
    public AbstractTrame sendGenericTrame(String data,int timeOut) {
        return sendGenericTrame(data, timeOut, 0);
    }
    
    public AbstractTrame sendGenericTrame(String data) {
        return sendGenericTrame(data, 0, 0);
    }
    
    /**
     * Writes blocks 0 to 2 of a sector. The number is narrowed to a byte, so for example 300 is
     * sent as 44. The frame runs up to three times, but only answers with error code 31 or 32 lead
     * to another try. Any other failure returns false at once, and three retryable failures also
     * return false.
     */
    public boolean writeKeySector(int sectorNum, String block0, String block1, String block2) {
        
        try {
            
            if (getDeviceSelected()==null)
                return false;
            
            // One frame is built once and reused for every attempt.
            TrameEntry write1356 = new TrameEntry(new TrameWriteKeySector1356());
            ((TrameWriteKeySector1356)write1356.getTrame()).getRequest().sectorNum.setValue((byte)sectorNum);
            ((TrameWriteKeySector1356)write1356.getTrame()).getRequest().block0.fromString(block0);
            ((TrameWriteKeySector1356)write1356.getTrame()).getRequest().block1.fromString(block1);
            ((TrameWriteKeySector1356)write1356.getTrame()).getRequest().block2.fromString(block2);
            if(getDeviceSelected().getComm().connect()==false) return false;
            for (int i=0; i<3; i++) {      
                if (write1356.run(getDeviceSelected().getComm()))
                    return true;
                if (((TrameWriteKeySector1356)write1356.getTrame()).getLastAnswer().getErrorCode()!=31 && ((TrameWriteKeySector1356)write1356.getTrame()).getLastAnswer().getErrorCode()!=32)
                    return false;                
            }
        }
        catch (Exception e) {
            Logger.getLogger(EncoderManager.class.getName()).log(Level.SEVERE, null, e);
            return false;
        }
        return false;
    }
    
    /**
     * Same retry rule as the three-block version. Here lk1, lk2 and sectorTrailer fill blocks 3, 4
     * and 5, and blocks 6 to 14 are filled from their own arguments.
     */
    public boolean writeKeySector(int sectorNum, String block0, String block1, String block2, String lk1, String lk2, String sectorTrailer, String block6, String block7, String block8, String block9, String block10, String block11, String block12, String block13, String block14) {
        
        try {
            if (getDeviceSelected()==null)
                return false;
            
            TrameEntry write1356 = new TrameEntry(new TrameWriteKeySector1356());
            ((TrameWriteKeySector1356)write1356.getTrame()).getRequest().sectorNum.setValue((byte)sectorNum);
            ((TrameWriteKeySector1356)write1356.getTrame()).getRequest().block0.fromString(block0);
            ((TrameWriteKeySector1356)write1356.getTrame()).getRequest().block1.fromString(block1);
            ((TrameWriteKeySector1356)write1356.getTrame()).getRequest().block2.fromString(block2);
            ((TrameWriteKeySector1356)write1356.getTrame()).getRequest().block3.fromString(lk1);
            ((TrameWriteKeySector1356)write1356.getTrame()).getRequest().block4.fromString(lk2);
            ((TrameWriteKeySector1356)write1356.getTrame()).getRequest().block5.fromString(sectorTrailer);
            ((TrameWriteKeySector1356)write1356.getTrame()).getRequest().block6.fromString(block6);
            ((TrameWriteKeySector1356)write1356.getTrame()).getRequest().block7.fromString(block7);
            ((TrameWriteKeySector1356)write1356.getTrame()).getRequest().block8.fromString(block8);
            ((TrameWriteKeySector1356)write1356.getTrame()).getRequest().block9.fromString(block9);
            ((TrameWriteKeySector1356)write1356.getTrame()).getRequest().block10.fromString(block10);
            ((TrameWriteKeySector1356)write1356.getTrame()).getRequest().block11.fromString(block11);
            ((TrameWriteKeySector1356)write1356.getTrame()).getRequest().block12.fromString(block12);
            ((TrameWriteKeySector1356)write1356.getTrame()).getRequest().block13.fromString(block13);
            ((TrameWriteKeySector1356)write1356.getTrame()).getRequest().block14.fromString(block14);
            if(getDeviceSelected().getComm().connect()==false) return false;
            for (int i=0; i<3; i++) {      
                if (write1356.run(getDeviceSelected().getComm()))
                    return true;
                if (((TrameWriteKeySector1356)write1356.getTrame()).getLastAnswer().getErrorCode()!=31 && ((TrameWriteKeySector1356)write1356.getTrame()).getLastAnswer().getErrorCode()!=32)
                    return false;                
            }
        }
        catch (Exception e) {
            Logger.getLogger(EncoderManager.class.getName()).log(Level.SEVERE, null, e);
            return false;
        }
        return false;
    }
        
    
    /**
     * Returns the sector data as a string, or the sentinel "ERROR" for no device, a failed
     * connect, a non-retryable error code, three failures with code 31 or 32, or an exception.
     * Callers must compare the result against "ERROR".
     */
    public String readKeySector(int sectorNum) {
        try {
            if (getDeviceSelected()==null)
                return "ERROR";
            TrameEntry read1356 = new TrameEntry(new TrameReadKeySector1356());
            ((TrameReadKeySector1356)read1356.getTrame()).getRequest().sectorNum.setValue((byte)sectorNum);
            // The connect check comes before notification is saved, so this early return leaves
            // notification untouched.
            if(getDeviceSelected().getComm().connect()==false) return "ERROR";
            boolean dataNotify = getDeviceSelected().getComm().isNotifyOnData();
            getDeviceSelected().getComm().setNotifyOnData(false);
            try {
            // Retries follow the same rule as writeKeySector: only error codes 31 and 32 lead to
            // another of the three attempts.
            for (int i=0; i<3; i++) {       
                if (read1356.run(getDeviceSelected().getComm())) 
                    return ((TrameReadKeySector1356)read1356.getTrame()).getAnswer().data.asString();
                else {
                    if (((TrameReadKeySector1356)read1356.getTrame()).getLastAnswer().getErrorCode()!=31 && ((TrameReadKeySector1356)read1356.getTrame()).getLastAnswer().getErrorCode()!=32)
                        return "ERROR";
                    else
                        continue;
                } 
            }
            }
            finally {
                getDeviceSelected().getComm().setNotifyOnData(dataNotify);
            }
        } 
        catch (Exception e) {
            Logger.getLogger(EncoderManager.class.getName()).log(Level.SEVERE, null, e);
            return "ERROR";
        }
        return "ERROR";
    }

    /**
     * Reads one memory page in a single attempt with a 2000 timeout, and returns the dump as a
     * string or the sentinel "ERROR". Notification is paused for the exchange and restored in
     * finally.
     */
    public String readMemoryPage(int page) {
        try {
            if (getDeviceSelected()==null)
                return "ERROR";
            TrameEntry readMemory = new TrameEntry(new TrameReadMemory());
            ((TrameReadMemory)readMemory.getTrame()).getRequest().pageNum.setValue(page);
            readMemory.setTimeout(2000);
            if(getDeviceSelected().getComm().connect()==false) return "ERROR";
            boolean dataNotify = getDeviceSelected().getComm().isNotifyOnData();
            getDeviceSelected().getComm().setNotifyOnData(false);
            try {

                if (readMemory.run(getDeviceSelected().getComm()))
                    return ((TrameReadMemory)readMemory.getTrame()).getAnswer().dump.asString();
                return "ERROR";
            }
            finally {
                getDeviceSelected().getComm().setNotifyOnData(dataNotify);
            }
        } 
        catch (Exception e) {
            Logger.getLogger(EncoderManager.class.getName()).log(Level.SEVERE, null, e);
            return "ERROR";
        }
    }
    
    /**
     * Loads firmware from a file. Notification is paused, the load frame is built from the file,
     * synchroBoot must succeed, and then the load frame runs while progress events report each
     * step. On success, the method waits one second and closes the comm, leaving notification as
     * it was set during the update. On failure, notification is restored.
     */
    public boolean updateFirmware(String fileName) {
        if (getDeviceSelected() == null) {
            return false;
        }
        boolean succ = false;
        boolean dataNotify = getDeviceSelected().getComm().isNotifyOnData();
        getDeviceSelected().getComm().setNotifyOnData(false);
        try {
            TrameEntry updateFW = new TrameEntry(new TrameLoadFirmware());
            // An application id of -1 leaves the frame's own idApplication value in place.
            if (getDeviceSelected().getIdApp() != -1) {
                ((TrameLoadFirmware)updateFW.getTrame()).getRequest().idApplication.setValue(getDeviceSelected().getIdApp());
            }
            ((TrameLoadFirmware)updateFW.getTrame()).setCleanOnBuild(false);
            ((TrameLoadFirmware)updateFW.getTrame()).getRequest().fileName.setValue(fileName);
            // The load frame must build from the file before anything is sent. A failed build
            // returns false, and the finally block still resets progress.
            if (!((TrameLoadFirmware)updateFW.getTrame()).build())
                return false;
            updateFW.addOnRunListener(
                    new RunnedTrameEntryListener() {
                        
                        // The count starts at 2 because synchroBoot reports step 1 and
                        // openDialogApplication reports step 2. The first call to this listener
                        // therefore reports step 3.
                        private int step = 2;
                        
                        @Override
                        public void runned(TrameEntry tEntry, boolean result) {
                            step++;
                            fireProgressUpdate(step, result);
                        }
                    }
            );
            // One step for synchronization, one per child frame, one for the dialog step and one
            // more. For example, a build with 10 child frames gives 13.
            maxProgress = 1 + ((TrameLoadFirmware)updateFW.getTrame()).getChilds().size() + 1 + 1;
            // synchroBoot returns true only when the dialog step that follows synchronization
            // answered with -1.
            if (synchroBoot()) {
                if (updateFW.run(getDeviceSelected()))
                    return succ = true;
            } 
        } catch (Exception e) {
            Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, null, e);
            return false;
        } finally {
            // A successful update ends by closing the comm, so the device must be reconnected
            // before it is used again.
            if (succ) {
                try {
                    Thread.sleep(1000);
                    getDeviceSelected().getComm().close();
                } catch (InterruptedException ex) {
                    Logger.getLogger(EncoderManager.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                getDeviceSelected().getComm().setNotifyOnData(dataNotify);
            }
            // A progress event of -1 marks the end of the update, whether it succeeded or failed.
            maxProgress = -1;
            fireProgressUpdate(-1, true);
        }
        return false;
    }

    public String[] getListComPort() {
        return Serial.enumPort();
    }

    /**
     * Tests a serial port with a fresh Serial object, apart from the selection. Returns true only
     * if a connect succeeds, and closes the port again afterwards. Any exception counts as
     * failure.
     */
    public boolean canConnect(String port) {
        boolean out = false;

        Serial serial = new Serial(); 
        int i = 0;
        List<CommDeviceConfig> configs = serial.getAviableConfigs();
        // only the first available configuration is tried
        for (CommDeviceConfig config : configs) {
            // The loop also stops once the probe object reports an error.
            if (i == 1 || serial.isInError()) {
                break;
            }
            try {
                serial.setPort(port);
                serial.setConfig(config);
                if (serial.connect()) {
                    serial.isInError();
                    out = true;
                    serial.close();
                    break;
                }
            } catch (Exception e) {
            }
            i++;
        }
 
        return out;
    }

    /**
     * Runs once per start(). The selection is cleared and the three list listeners are registered
     * before discovery is scheduled, so the first devices found already lead to a selection.
     */
    private void initEncodeur() {
        deviceSelected = null;

        // List updates, USB plug events and USB unplug events all lead to the same re-evaluation
        // of the selection.
        listDevices.addOnListUpdatedListener(new DevicesListUpdatedListener() {

                    @Override
                    public void updated() {
                        updateEncodeurInfo();
                    }
                });

        listDevices.addOnPlugUsbDeviceListener(new PlugUsbDeviceListener() {

                    @Override
                    public void plug(DeviceConnected device) {
                        updateEncodeurInfo();
                    }
                });

        listDevices.addOnUnplugUsbDeviceListener(new UnplugUsbDeviceListener() {

                    @Override
                    public void unplug(DeviceConnected device) {
                        updateEncodeurInfo();
                    }
                });

        // The USB reset and the discovery run later on the AWT event thread, so start() returns
        // before any device is found.
        EventQueue.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        updateUsb();
                        listDevices.init(true, appId);
                    }
                });
    }

    /**
     * Rescans serial ports with an empty id array. It returns whether a device is selected once
     * the rescan call has returned.
     */
    public boolean updateSerials() {
        listDevices.updateSerials(new int[]{});        
        return getDeviceSelected()!=null;
    }
    
    /**
     * Disables the USB survey, closes and clears every USB device, then enables the survey again.
     * Does nothing when no USB controller exists.
     */
    public void updateUsb() {
        if (Usb.CTRL_USB!=null) {
            Usb.CTRL_USB.setSurveyEnabled(false);
            Usb.CTRL_USB.closeAll();
            Usb.CTRL_USB.clear();
            Usb.CTRL_USB.setSurveyEnabled(true);
        } 
    }

    /**
     * Brings the selection in line with listDevices. If devices exist and no stop is pending, a
     * selected device that has left the list is dropped, which through the nested call selects
     * get(0), and an empty selection takes get(0). If the list is empty or a stop is pending, the
     * selection is cleared. For example, with A selected and the list now [B], A is dropped and B
     * is selected.
     */
    private void updateEncodeurInfo() {
        if (listDevices.getDevices().size() > 0 && !stopPending) // L'encodeur a été trouvé
        {
            // contains relies on equals, so an equal but different object in the list keeps the
            // current selection.
            if (getDeviceSelected() != null && !listDevices.getDevices().contains(getDeviceSelected())) {
                setDeviceSelected(null);
            } else if (getDeviceSelected() == null) {
                setDeviceSelected(listDevices.getDevices().get(0));
            }
        } else if (getDeviceSelected() != null) { // L'encodeur est déconnecté
            setDeviceSelected(null);
        }
    }

    /**
     * Passes the request part of a badge event to ReceiveBadgeListener listeners. Codes that are
     * null, empty, equal to "00000007", or starting with "66000" are dropped before any listener
     * is called.
     */
    private void fireReceiveBadge(final TrameEventBadge trame) {
        if (isStarted() && !stopPending && trame!=null) {
            Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, trame.getRequest().code.getValue());
            String code = trame.getRequest().code.getValue();
            if (code==null || code.isEmpty() || code.equals("00000007") || code.startsWith("66000")) {
                return;
            }
            // Listeners are called in the order they were added, on the thread that called this
            // method, which for badge events is the comm's data callback.
            for (EventListener l : listeners) {
                if (l!=null && l instanceof ReceiveBadgeListener) {
                    ((ReceiveBadgeListener)l).receive(trame.getRequest());
                }
            }
        }
    }
    
    /**
     * Each step is logged even when the manager is not started, but listeners are only called
     * between start() and stop(). maxProgress is sent along as the total.
     */
    private void fireProgressUpdate(int progress, boolean success) {
        Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "Progress : {0}/{1}", new Object[]{progress, maxProgress});
        if (isStarted() && !stopPending) {
            for (EventListener l : listeners) {
                if (l!=null && l instanceof ProgressUpdateListener) {
                    ((ProgressUpdateListener)l).progress(progress, maxProgress, success);
                }
            }
        }
    }    
    
    /**
     * Builds a DataBadge that shares the answer's code, codeKey, color and SAK field objects
     * instead of copying them.
     */
    private void fireReceiveBadge(final Trame1356Present trame) {
        if (isStarted() && !stopPending && trame!=null) {
            Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, trame.getAnswer().code.getValue());
            
            DataBadge db = new DataBadge();
            db.code = trame.getAnswer().code;
            db.codeKey = trame.getAnswer().codeKey;
            db.color = trame.getAnswer().color;
            db.uc_SAK = trame.getAnswer().uc_SAK;
            

            for (EventListener l : listeners) {
                if (l!=null && l instanceof ReceiveBadgeListener) {
                    ((ReceiveBadgeListener)l).receive(db);
                }
            }
        }
    }
    
    /**
     * Copies the answer's code value and length into the DataBadge's own code field. The color is
     * left as an empty field and the SAK is rebuilt from the answer's sak value.
     */
    private void fireReceiveBadge(final TrameGetBadgeMifare trame) {
        if (isStarted() && !stopPending && trame!=null) {
            Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, trame.getAnswer().code.getValue());
            
            DataBadge db = new DataBadge();
            db.code.setLength(trame.getAnswer().code.length());
            db.code.setValue(trame.getAnswer().code.getValue());
            db.color = new ByteField();
            db.uc_SAK = new ByteField(trame.getAnswer().sak.getValue().getValue().intValue());
            

            for (EventListener l : listeners) {
                if (l!=null && l instanceof ReceiveBadgeListener) {
                    ((ReceiveBadgeListener)l).receive(db);
                }
            }
        }
    }
    
    /**
     * Only the code is taken from the answer. Color and SAK are empty fields, so a listener cannot
     * tell these badges apart by them.
     */
    private void fireReceiveBadge(final Trame125Present trame) {
        if (isStarted() && !stopPending && trame!=null) {
            Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, trame.getAnswer().code.getValue());
            
            DataBadge db = new DataBadge();
            db.code = trame.getAnswer().code;
            db.color = new ByteField();
            db.uc_SAK = new ByteField();
            
            
            for (EventListener l : listeners) {
                if (l!=null && l instanceof ReceiveBadgeListener) {
                    ((ReceiveBadgeListener)l).receive(db);
                }
            }
        }
    }
    
    /**
     * Only DeviceChangeListener entries are called, and only between start() and stop().
     */
    private void fireDeviceSelectedChange(DeviceConnected dev) {
        if (isStarted() && !stopPending) {
            for (EventListener l : listeners) {
                if (l!=null && l instanceof DeviceChangeListener) {
                    ((DeviceChangeListener)l).deviceChange(dev);
                }
            }
        }
    }
    
    /**
     * Sends TrameSyncBoot with loadRequest set to false, waits 300 ms, then polls the application
     * dialog until it reports a value other than -2 or -1, up to 100 times. The answer to the
     * reboot frame does not affect the result.
     */
    private boolean reboot() {
        if (getDeviceSelected()==null)
            return false;
        TrameEntry trameReboot = new TrameEntry(new TrameSyncBoot());
        ((TrameSyncBoot)trameReboot.getTrame()).getRequest().loadRequest.setValue(false);
        if (trameReboot.run(getDeviceSelected())) {
            Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "Reboot emis avec réponse ok");
        }
        else {
            Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "Reboot emis avec réponse ok");
        }

        
        try {
            Thread.sleep(300);
        }
        catch (InterruptedException e) {
            Logger.getLogger(EncoderManager.class.getName()).log(Level.SEVERE, null, e);
        }
        // Each poll already runs up to two attempts, so the loop sends at most 200 dialog frames.
        int nb = 0;
        int result = -2;
        do {
            result = openDialogApplication(2);
            nb++;
        } while (nb<100 && (result==-2 || result==-1));
        
        return result!=-2 && result!=-1;
    }
    
    /**
     * Puts the device into a state ready for loading. It connects, runs TrameSyncBoot with its
     * default request and up to 200 retries (progress step 1), waits 500 ms, then requires the
     * dialog frame to answer -1.
     */
    private boolean synchroBoot () {
        if(getDeviceSelected()==null) return false;
        if(getDeviceSelected().getComm().connect()==false) return false;
        
        TrameEntry trameSynchroBoot = new TrameEntry(new TrameSyncBoot());
        trameSynchroBoot.addOnRunListener(
                new RunnedTrameEntryListener() {

                    @Override
                    public void runned(TrameEntry tEntry, boolean result) {
                        Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "synchroboot");
                        fireProgressUpdate(1, result);
                    }
        });
        trameSynchroBoot.setMaxRetry(200);
        if (trameSynchroBoot.run(getDeviceSelected())) {
            try {
                Thread.sleep(500);
                return openDialogApplication(2)==-1;
            }
            catch (InterruptedException e) {
                Logger.getLogger(EncoderManager.class.getName()).log(Level.SEVERE, null, e);
            }            
        }
        return false;
    }
    
    /**
     * Returns -2 when there is no device or no answer. Otherwise it returns the answered
     * idApplication narrowed by byteValue, so an answer of 255 comes back as -1. Each run reports
     * progress step 2.
     */
    private int openDialogApplication(int nbTest) {
        
        if (getDeviceSelected()==null)
            return -2;
        
        TrameEntry trameOpenCloseApplication = new TrameEntry(new TrameOpenCloseDialog());
        trameOpenCloseApplication.setMaxRetry(nbTest);
        trameOpenCloseApplication.addOnRunListener(
                new RunnedTrameEntryListener() {

                    @Override
                    public void runned(TrameEntry tEntry, boolean result) {
                        fireProgressUpdate(2, result);
                    }
                }
        );
        
        if (trameOpenCloseApplication.run(getDeviceSelected())) {
            return ((TrameOpenCloseDialog)trameOpenCloseApplication.getTrame()).getAnswer().idApplication.getValue().byteValue();
        }
        return -2;
    }
    
    
    // ACCESS DESFIRE (Lecture/Ecriture/Création d'application)

    /**
     * Formate un badge en mode FDI
     * @param badgeDesFire
     * @return 
     */
    public EnumErrorDesfire formatBadgeDesFire(BadgeDesFire badgeDesFire) {
        // Every helper reports DESFire error codes into this field, the open step included, so it
        // must be set before they run.
        this.badgeDesFire = badgeDesFire;
        // A failed open returns before the try, so no close frame is sent for it.
        if (!openDialogDesFire(EnumDesfireOpenCloseAction.OPEN)) {
            return EnumErrorDesfire.ERR_UNKNOWN;
        }
        try {        

            // Classifying the badge also authenticates against it, and this happens before the
            // format frame is sent.
            EnumDesfireTypeBadge desfireTypeBadge = getDesfireTypeBadge();

            if (desfireTypeBadge == EnumDesfireTypeBadge.UNKNOWN) {
                return EnumErrorDesfire.ERR_BADGEUNKNOWN;
            }

            TrameEntry trame = new TrameEntry(new TrameFormatPICC());

            // A nonzero DESFire code gives ERR_FORMATPICC but is not stored in badgeDesFire. No
            // answer at all falls through to ERR_UNKNOWN.
            if (trame.run(getDeviceSelected())) {
                if (((TrameFormatPICC)trame.getTrame()).getAnswer().errorCodeDesFire.getValue() == 0x00) {
                    return EnumErrorDesfire.OK;
                }

                return EnumErrorDesfire.ERR_FORMATPICC;
            }

        } finally {
            openDialogDesFire(EnumDesfireOpenCloseAction.CLOSE);
        }

        return EnumErrorDesfire.ERR_UNKNOWN;
    }

    

    
    /**
     * Ecriture de données dans un badge
     * @param badgeDesFire
     * @param typeControl
     * @return 
     */
    public EnumErrorDesfire writeBadgeDesFire(BadgeDesFire badgeDesFire, EnumFileControlType typeControl) {

        // Writes the badge's applications and files. A virgin badge is formatted first. If no
        // compatible application exists, all of them are created, unless an incompatible one was
        // seen. If one exists, typeControl decides between comparing, rewriting matching files,
        // and forcing a rewrite. The dialog is closed in finally on every path after a successful
        // open.
        if (badgeDesFire == null) return EnumErrorDesfire.ERR_BADGENULL;
        
        this.badgeDesFire = badgeDesFire;
        if (!openDialogDesFire(EnumDesfireOpenCloseAction.OPEN))
            return EnumErrorDesfire.ERR_UNKNOWN;
        
        try {

            EnumDesfireTypeBadge desfireTypeBadge = getDesfireTypeBadge();

            if (desfireTypeBadge == EnumDesfireTypeBadge.UNKNOWN)
                return EnumErrorDesfire.ERR_BADGEUNKNOWN;

            // A VIRGIN result means one of the fallback authentications in getDesfireTypeBadge
            // worked, and formatageDesfireFDI then sets the badge's own master key.
            if (desfireTypeBadge == EnumDesfireTypeBadge.VIRGIN) {
                if (!formatageDesfireFDI())
                    return EnumErrorDesfire.ERR_FORMATFDI;
            }

            // isApplicationExistDesfire also sets the incompatible-application flag that is
            // checked next, so the call must come first.
            if (!isApplicationExistDesfire()) {
                if (badgeDesFire.isFindNoCompatibleAppliData()) {
                    // applications trouvées mais ne sont pas dans le quéma Fdi
                    return EnumErrorDesfire.ERR_FINDNOCOMPAAPPPLI;
                }
                return createAllApplisDesfire();
            }
            else {
                // typeControl must not be null here, because a switch on a null enum throws
                // NullPointerException. Values not handled fall through to ERR_UNKNOWN.
                switch (typeControl) {
                    case CONTROL_FILE_EXIST_WITH_DATA:
                        return controleFileExistWithDataDesfire();
                    case REWRITE_SAME_FILE_EXIST:
                        return rewriteSameFileExistDesfire();
                    case FORCE_REWRITE:
                        return forceRewriteDesfire();
                }
            }
        } finally {
            openDialogDesFire(EnumDesfireOpenCloseAction.CLOSE);
        }

        return EnumErrorDesfire.ERR_UNKNOWN;
    }

    /**
     * Analyse un badge Desfire
     * @param badgeDesFire
     * @return 
     */
    public EnumErrorDesfire analyseBadgeDesFire(BadgeDesFire badgeDesFire) {
        
        // Only reads the badge. The results go into badgeDesFire's read list through
        // analyseDesfire. A badge of UNKNOWN type stops before any application is listed.
        if (badgeDesFire == null) return EnumErrorDesfire.ERR_BADGENULL;
        
        this.badgeDesFire = badgeDesFire;
        if (!openDialogDesFire(EnumDesfireOpenCloseAction.OPEN))
            return EnumErrorDesfire.ERR_UNKNOWN;
        
        try {

            EnumDesfireTypeBadge desfireTypeBadge = getDesfireTypeBadge();

            if (desfireTypeBadge == EnumDesfireTypeBadge.UNKNOWN) {
                return EnumErrorDesfire.ERR_BADGEUNKNOWN;
            }

            return analyseDesfire();
        } finally {
            openDialogDesFire(EnumDesfireOpenCloseAction.CLOSE);
        }
    }

    /**
     * Each compatible AID must have an entry in getListAppliWrite. For each one, the application
     * is created, its keys are set and its files are created and written. The first failure
     * returns its error, and applications done before it stay on the badge.
     */
    private EnumErrorDesfire createAllApplisDesfire() {
        for (String keyApp : badgeDesFire.getAppliDataCompatible()) {
            AppliDesfire app = badgeDesFire.getListAppliWrite().get(keyApp);

            if (!createAppliDesFire(app))
                return EnumErrorDesfire.ERR_CREATEAPPLI;

            if (!updateAppliDesfire(app))
                return EnumErrorDesfire.ERR_UPDATEAPPLI;

            if (!createFilesDesfire(app))
                return EnumErrorDesfire.ERR_CREATEFILE;

        }

        return EnumErrorDesfire.OK;
    }


    /**
     * Only a nonzero answer code is stored in badgeDesFire. A missing answer returns false and
     * leaves the stored code as it was, so badgeDesFire must be set before this runs.
     */
    private boolean openDialogDesFire(EnumDesfireOpenCloseAction action) {

        if (getDeviceSelected() == null)
            return false;

        TrameEntry entry = new TrameEntry(new TrameOpenCloseDialogDesfire());
        ((TrameOpenCloseDialogDesfire)entry.getTrame()).getRequest().action.setValue(action);

        if (entry.run(getDeviceSelected())) {
            if (((TrameOpenCloseDialogDesfire)entry.getTrame()).getAnswer().errorCodeDesFire.getValue() == 0x00)
                return true;
            
            badgeDesFire.setReturnCodeDesfire(((TrameOpenCloseDialogDesfire)entry.getTrame()).getAnswer().errorCodeDesFire.getValue());

            return false;
        }
        return false;
    }

    /**
     * Détermine le type d'un badge Desfire : 
     * - FDI: badge déjà formaté en FDI
     * - VIERGE : badge vierge
     * - UNKNOWN : Erreur
     * @return
     */
    private EnumDesfireTypeBadge getDesfireTypeBadge() {

        // Tries three authentications in order: the badge's own cipher and master key give FDI,
        // DES with an empty key string gives VIRGIN, and DES with "FFFFFFFFFFFFFFFF" also gives
        // VIRGIN. Each failed attempt overwrites the stored code, so after UNKNOWN it holds the
        // code from the last attempt.
        if (authentificationDesFire(badgeDesFire.getCryptage(), badgeDesFire.getMasterKey())) {
            Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "Badge FDI");
            return EnumDesfireTypeBadge.FDI;
        }

        if (authentificationDesFire(EnumDesfireCryptage.DES)) {
            Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "Badge Vierge");
            return EnumDesfireTypeBadge.VIRGIN;
        }

        if (authentificationDesFire(EnumDesfireCryptage.DES, "FFFFFFFFFFFFFFFF"))
            return EnumDesfireTypeBadge.VIRGIN;

        return EnumDesfireTypeBadge.UNKNOWN;
    }

    /**
     * Passes an empty key string with key number 0.
     */
    private boolean authentificationDesFire(EnumDesfireCryptage typeCryptage) {
        return authentificationDesFire(typeCryptage, "");
    }

    private boolean authentificationDesFire(EnumDesfireCryptage typeCryptage, String key) {
        return authentificationDesFire(typeCryptage, key, 0);
    }

    /**
     * Authenticates with the given cipher, hex key and key number. The answer's DESFire code
     * decides the result, and a nonzero code is kept in badgeDesFire.
     */
    private boolean authentificationDesFire(EnumDesfireCryptage typeCryptage, String key, int keyNum) {

        if (getDeviceSelected() == null)
            return false;

        TrameEntry entry = new TrameEntry(new TrameAuthenticate());
        ((TrameAuthenticate)entry.getTrame()).getRequest().typeCrypt.setValue(typeCryptage);
        ((TrameAuthenticate)entry.getTrame()).getRequest().key.fromHexaString(key, false);
        ((TrameAuthenticate)entry.getTrame()).getRequest().keyNum.setValue(keyNum);

        if (entry.run(getDeviceSelected())) {
            if (((TrameAuthenticate)entry.getTrame()).getAnswer().errorCodeDesFire.getValue() == 0x00)
                return true;
            
            badgeDesFire.setReturnCodeDesfire(((TrameAuthenticate)entry.getTrame()).getAnswer().errorCodeDesFire.getValue());

            return false;
        }

        return false;
    }

    /**
     * Formatage du badge en mode FDI
     * @return
     */
    private boolean formatageDesfireFDI() {

        // Called only after a VIRGIN classification. It changes the card master key to the badge's
        // key and cipher, authenticates again with the new key, and then changes the key settings.
        // A failed re-authentication returns false with the code that the authentication stored.
        Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "*** FORMATAGE FDI **** ");

        TrameEntry entry = new TrameEntry(new TrameChangeCardMasterKey());
        ((TrameChangeCardMasterKey)entry.getTrame()).getRequest().key.fromHexaString(badgeDesFire.getMasterKey(), false);
        ((TrameChangeCardMasterKey)entry.getTrame()).getRequest().typeCrypt.setValue(badgeDesFire.getCryptage());

        if (entry.run(getDeviceSelected())) {
            if (((TrameChangeCardMasterKey)entry.getTrame()).getAnswer().errorCodeDesFire.getValue() == 0x00) {

                if (authentificationDesFire(badgeDesFire.getCryptage(), badgeDesFire.getMasterKey())) {
                    return changeKeySettingDesfire();
                }
            }
            else {
                badgeDesFire.setReturnCodeDesfire(((TrameChangeCardMasterKey)entry.getTrame()).getAnswer().errorCodeDesFire.getValue());

                return false;
            }
        }

        return false;
    }

    /**
     * The key-settings frame is sent with its default request values.
     */
    private boolean changeKeySettingDesfire() {
        if (getDeviceSelected() == null)
            return false;

        TrameEntry entry = new TrameEntry(new TrameChangeKeySetting());
        if (entry.run(getDeviceSelected())) {
            if (((TrameChangeKeySetting)entry.getTrame()).getAnswer().errorCodeDesFire.getValue() == 0x00) {
                return true;
            }
            else {
                badgeDesFire.setReturnCodeDesfire(((TrameChangeKeySetting)entry.getTrame()).getAnswer().errorCodeDesFire.getValue());

                return false;
            }
        }

        return false;
    }

    /**
     * Vérifie l'existence d'une application FDI
     * @return true si au moins une application est présente sur le badge
     */
    private boolean isApplicationExistDesfire() {

        // Lists the AIDs on the badge and turns each one into a string with setInverted(false).
        // Each string is looked up in both the compatible and the incompatible set, and the loop
        // does not stop at a match, so the incompatible flag can be set even when a compatible
        // application is found.
        Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "** RECHERCHE APPLICATION **");  

        if (getDeviceSelected() == null)
            return false;

        TrameEntry entry = new TrameEntry(new TrameGetAppliIDs());
        if (entry.run(getDeviceSelected())) {
            if (((TrameGetAppliIDs)entry.getTrame()).getAnswer().errorCodeDesFire.getValue() == 0x00) {
                // The count is narrowed with byteValue, so a count of 200 would read as -56 and
                // the loop would not run.
                int nbApp = ((TrameGetAppliIDs)entry.getTrame()).getAnswer().nbAppli.getValue().byteValue();
                boolean isApplicationTrouve = false;

                for (int i = 0; i < nbApp ; i++) {

                    HexaStringField item = ((TrameGetAppliIDs)entry.getTrame()).getAnswer().codeAID.getItem(i);
                    item.setInverted(false);

                    Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, item.toString());

                    String codeAid = item.toString();

                    if (badgeDesFire.getAppliDataCompatible().contains(codeAid)) {
                        // Application FDI trouvée
                        isApplicationTrouve = true;
                        Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "** Application existante **");
                    }

                    if (badgeDesFire.getAppliDataNoCompatible().contains(codeAid)) {
                        // code Aid non compatible avec le datatounot ! (L'appli Aid n'est pas dans le schéma Fdi)
                        badgeDesFire.setFindNoCompatibleAppliData(true);
                    }

                }

                // True if any listed AID is compatible. A nonzero answer code stores the code and
                // returns false, the same result as a badge with no compatible application.
                return isApplicationTrouve;

            }
            else {
                badgeDesFire.setReturnCodeDesfire(((TrameGetAppliIDs)entry.getTrame()).getAnswer().errorCodeDesFire.getValue());

                return false;
            }
        }

        return false;
    }

    /**
     * Création d'une application
     * @param appDesfire
     * @return 
     */
    private boolean createAppliDesFire(AppliDesfire appDesfire) {

        // Creates the application from app.getData(), with the frame's other request fields left
        // at their defaults.
        Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "** CREATION APPLICATION **");

        if (getDeviceSelected() == null)
            return false;

        TrameEntry entry = new TrameEntry(new TrameCreateAppli());
        ((TrameCreateAppli)entry.getTrame()).getRequest().codeAID.setValue(appDesfire.getData());
        if (entry.run(getDeviceSelected())) {
            if (((TrameCreateAppli)entry.getTrame()).getAnswer().errorCodeDesFire.getValue() == 0x00) {
                return true;
            }
            else {
                badgeDesFire.setReturnCodeDesfire(((TrameCreateAppli)entry.getTrame()).getAnswer().errorCodeDesFire.getValue());

                return false;
            }
        }

        return false;
    }

    /**
     * Mise à jour de l'application (Changement clef master + Autentification)
     * @param app
     * @return 
     */
    private boolean updateAppliDesfire(AppliDesfire app) {

        // Sets the keys of a newly created application. It selects the application, authenticates
        // with an empty key string, changes key 0 to the application key, and authenticates again
        // with that key. Then, for each file, it changes the key numbered like the file to the
        // file's key and authenticates again with the application key. Only the steps before the
        // file loop decide the result.
        if (!selectAppliDesFire(app))
            return false;

        if (!authentificationDesFire(badgeDesFire.getCryptage()))
            return false;


        // Changement de la clef master
        if (!changeKeyDesfire(0, 0, app.getKey(), 0, ""))
            return false;

        // Authentication must succeed with the new key before the file keys below are changed.
        if (!authentificationDesFire(badgeDesFire.getCryptage(), app.getKey()))
            return false;

        // Modification des clef fichiers
        for (Integer fileId : app.getFilesDesFires().keySet())
        {
            // The results of the per-file key changes and of the authentications after them are
            // not checked, so the method returns true once the master key steps succeed.
            FileDesFire file = app.getFilesDesFires().get(fileId);
            changeKeyDesfire(file.getNum(), 0, file.getKey(), 0, "");
            authentificationDesFire(badgeDesFire.getCryptage(), app.getKey()); // Première clef clef master
        }

        return true;
    }



    /**
     * idNewKey goes into keyAuthentification and key into oldKey. Every caller shown passes
     * version 0, idNewKey 0 and an empty old key.
     */
    private boolean changeKeyDesfire(int keyNum, int version, String newKey, int idNewKey, String key) {
        if (getDeviceSelected() == null)
            return false;

        TrameEntry entry = new TrameEntry(new TrameChangeKey());
        ((TrameChangeKey)entry.getTrame()).getRequest().keyNum.setValue(keyNum);
        ((TrameChangeKey)entry.getTrame()).getRequest().version.setValue(version);
        ((TrameChangeKey)entry.getTrame()).getRequest().newKey.fromHexaString(newKey, false);
        ((TrameChangeKey)entry.getTrame()).getRequest().keyAuthentification.setValue(idNewKey);
        ((TrameChangeKey)entry.getTrame()).getRequest().oldKey.fromHexaString(key, false);
        if (entry.run(getDeviceSelected())) {
            if (((TrameChangeKey)entry.getTrame()).getAnswer().errorCodeDesFire.getValue() == 0x00) {
                return true;
            }
            else {
                badgeDesFire.setReturnCodeDesfire(((TrameChangeKey)entry.getTrame()).getAnswer().errorCodeDesFire.getValue());

                return false;
            }
        }

        return false;
    }

    /**
     * Sélectionne une application
     * @param app
     * @return 
     */
    private boolean selectAppliDesFire(AppliDesfire app) {

        // Selects by app.getData(). forceRewriteDesfire and analyseAppli select "000000" together
        // with the master key before the steps done at card level.
        Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "** SELECTION APPLICATION **");

        if (getDeviceSelected() == null)
            return false;

        TrameEntry entry = new TrameEntry(new TrameSelectAppli());
        ((TrameSelectAppli)entry.getTrame()).getRequest().codeAID.setValue(app.getData());

        if (entry.run(getDeviceSelected())) {
            if (((TrameSelectAppli)entry.getTrame()).getAnswer().errorCodeDesFire.getValue() == 0x00) {
                return true;
            }
            else {
                badgeDesFire.setReturnCodeDesfire(((TrameSelectAppli)entry.getTrame()).getAnswer().errorCodeDesFire.getValue());

                return false;
            }
        }

        return false;
    }


    /**
     * Files are handled in the key order of getFilesDesFires. Each one is created and then
     * written, and the first failure returns false with earlier files left on the badge.
     */
    private boolean createFilesDesfire(AppliDesfire app) {

        Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "CREATION DES FICHIERS : {0}", app.getFilesDesFires().size());

        for (Integer fileId : app.getFilesDesFires().keySet()) {
            FileDesFire file = app.getFilesDesFires().get(fileId);

            // Création du fichier
            if (createFileDesfire(file)) {

                if (!writeFileDesfire(file))
                    return false;

            }
            else
                return false;
        }

        return true;
    }

    /**
     * Création du fichier
     * @param file
     * @return true si fichier créé
     */
    private boolean createFileDesfire(FileDesFire file) {

        // The file id and the read access key are both set to the file number. The length is half
        // the number of hex characters, so data "A1B2C3" gives a length of 3.
        if (getDeviceSelected() == null)
            return false;

        TrameEntry entry = new TrameEntry(new TrameCreateFile());

        ((TrameCreateFile)entry.getTrame()).getRequest().fileID.setValue(file.getNum());
        ((TrameCreateFile)entry.getTrame()).getRequest().readAccessKey.setValue(file.getNum());
        ((TrameCreateFile)entry.getTrame()).getRequest().length.setValue(file.getData().length() / 2);
        if (entry.run(getDeviceSelected())) {
            if (((TrameCreateFile)entry.getTrame()).getAnswer().errorCodeDesFire.getValue() == 0x00) {
                return true;
            }
            else {
                badgeDesFire.setReturnCodeDesfire(((TrameCreateFile)entry.getTrame()).getAnswer().errorCodeDesFire.getValue());

                return false;
            }
        }

        return false;
    }

    /**
     * Uses the same length rule as createFileDesfire, and the data is sent as the bytes of its hex
     * string.
     */
    private boolean writeFileDesfire(FileDesFire file) {

        if (getDeviceSelected() == null)
            return false;

        TrameEntry entry = new TrameEntry(new TrameWriteDataFileAccess());
        ((TrameWriteDataFileAccess)entry.getTrame()).getRequest().fileID.setValue(file.getNum());
        ((TrameWriteDataFileAccess)entry.getTrame()).getRequest().length.setValue(file.getData().length() / 2);
        ((TrameWriteDataFileAccess)entry.getTrame()).getRequest().data.fromHexaString(file.getData(), false);

        if (entry.run(getDeviceSelected())) {
            if (((TrameWriteDataFileAccess)entry.getTrame()).getAnswer().errorCodeDesFire.getValue() == 0x00) {
                return true;
            }
            else {
                badgeDesFire.setReturnCodeDesfire(((TrameWriteDataFileAccess)entry.getTrame()).getAnswer().errorCodeDesFire.getValue());

                return false;
            }
        }

        return false;
    }
    
    
    /**
     * On success, adds to app a new FileDesFire holding the file number and the hex form of the
     * data read. A failure adds nothing, so callers must not expect an entry for every file
     * listed.
     */
    private boolean readFileDesfire(AppliDesfire app, int numFile) {

        if (getDeviceSelected() == null)
            return false;

        TrameEntry entry = new TrameEntry(new TrameReadDataFileAccess());
        ((TrameReadDataFileAccess)entry.getTrame()).getRequest().fileID.setValue(numFile);

        if (entry.run(getDeviceSelected())) {
            if (((TrameReadDataFileAccess)entry.getTrame()).getAnswer().errorCodeDesFire.getValue() == 0x00) {               
                
                FileDesFire file = new FileDesFire();
                file.setNum(numFile);
                file.setData(ByteBufferLogger.toHexaString(((TrameReadDataFileAccess)entry.getTrame()).getAnswer().data.getValue()));
                app.addFile(file);
                
                return true;
            }
            else {
                badgeDesFire.setReturnCodeDesfire(((TrameReadDataFileAccess)entry.getTrame()).getAnswer().errorCodeDesFire.getValue());

                return false;
            }
        }

        return false;
    }    

    /**
     * Réécriture de données dans un fichier présent
     * Vérification que le numéro de fichier est identique entre les données lues et écrites
     * @return 
     */
    private EnumErrorDesfire rewriteSameFileExistDesfire() {
        // Recherche si le contrôle des données est ok
        for (String keyApp : badgeDesFire.getAppliDataCompatible()) {
            // An application that cannot be selected is skipped without an error, and so is one
            // whose GetFileIDs gets no answer. Only authentication failures, a different file set
            // and nonzero answer codes stop the check.
            AppliDesfire app = badgeDesFire.getListAppliWrite().get(keyApp);

            if (selectAppliDesFire(app)) {
                if (!authentificationDesFire(badgeDesFire.getCryptage(), app.getKey())) // clef application
                    return EnumErrorDesfire.ERR_AUTHENTAPPLI;

                // --> GetIds
                TrameEntry entry = new TrameEntry(new TrameGetFileIDs());
                if (entry.run(getDeviceSelected())) {
                    if (((TrameGetFileIDs)entry.getTrame()).getAnswer().errorCodeDesFire.getValue() == 0x00) {  
                        int nbFile = ((TrameGetFileIDs)entry.getTrame()).getAnswer().nbFile.getValue().byteValue();

                        // The sets must match exactly. For example, badge files {1, 2} against
                        // write files {1, 2, 3} fail on the count, and {1, 4} against {1, 2} fail
                        // on file 4.
                        if (nbFile == app.getFilesDesFires().size()) {
                            // Si le nombre de fichier est identiques, les id des fichiers doivent être le mêmes
                            for (int i = 0; i < nbFile; i++) {
                                ByteField item = ((TrameGetFileIDs)entry.getTrame()).getAnswer().fileID.getItem(i);
                                int numFile = item.getValue().byteValue();


                                if (!app.getFilesDesFires().keySet().contains(numFile))
                                    return EnumErrorDesfire.ERR_NOSAMEFILE;
                            }
                        }
                        else {
                            // App.Fichiers et appFichiers lu n'ont pas les mêmes numéros de fichiers
                            return EnumErrorDesfire.ERR_NOSAMEFILE;                    
                        }

                    }
                    else {
                        badgeDesFire.setReturnCodeDesfire(((TrameGetFileIDs)entry.getTrame()).getAnswer().errorCodeDesFire.getValue());
                        return EnumErrorDesfire.ERR_ERRCONTROLFILE;
                    }
                }
            }

        }

        Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "** CONTROLE OK : SUPPRESSION + RECREATION **");
        // Reached only when every application checked has exactly the expected file numbers. The
        // applications are then deleted and rebuilt.
        return forceRewriteDesfire();

    }


    /**
     * Vérification que les données des fichiers sont identiques
     * Ceci dans le but de ne pas perdre de valeur (TV)
     * ASK_USERVALIDATION : un message demande à l'operateur la ligne de comande 'Suite' si identique
     * ou 'Forcer' si non identique mais que l'on veut tout effacer est tout réécrire
     * @return 
     */
    private EnumErrorDesfire controleFileExistWithDataDesfire() {

        // Recherche si le contrôle des données est ok
        for (String keyApp : badgeDesFire.getAppliDataCompatible()) {
            // Compares each compatible application's file contents on the badge with the data to
            // be written. A selection failure skips the application, while an authentication
            // failure returns ERR_AUTHENTAPPLI.
            AppliDesfire app = badgeDesFire.getListAppliWrite().get(keyApp);

            if (selectAppliDesFire(app)) {
                if (!authentificationDesFire(badgeDesFire.getCryptage(), app.getKey())) // clef application
                    return EnumErrorDesfire.ERR_AUTHENTAPPLI;

                TrameEntry entry = new TrameEntry(new TrameGetFileIDs());
                if (entry.run(getDeviceSelected())) {
                    if (((TrameGetFileIDs)entry.getTrame()).getAnswer().errorCodeDesFire.getValue() == 0x00) {  
                        int nbFile = ((TrameGetFileIDs)entry.getTrame()).getAnswer().nbFile.getValue().byteValue();
                        
                        // Each file read below is compared with the file of the same number.
                        AppliDesfire readApp = new AppliDesfire(app.getData(), app.getKey());
                        // The read copy is stored in getListAppliRead under the AID, so the caller
                        // can see what was on the badge even when the comparison fails.
                        badgeDesFire.getListAppliRead().put(readApp.getData(), readApp);
                        
                        for (int i = 0; i < nbFile; i++) {
                            int numFile = ((TrameGetFileIDs)entry.getTrame()).getAnswer().fileID.getItem(i).getValue().byteValue();
                            // A file that fails to read is skipped, so it does not count as a
                            // difference.
                            if (readFileDesfire(readApp, numFile)) {
                                // On compare les fichiers
                                FileDesFire file = readApp.getFilesDesFires().get(numFile);
                        
                                String dataRead = file.getData();
                                Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "dataRead:{0}", dataRead);
                                FileDesFire fileWrite = app.getFilesDesFires().get(numFile);
                                
                                // A badge file with no counterpart in the write set, or with
                                // different hex data, gives ERR_NOSAMEDATA. For example, "0A0B"
                                // read against "0A0C" to be written fails. Write-side files
                                // missing from the badge are not checked.
                                if (fileWrite == null || !dataRead.equals(fileWrite.getData()))
                                   return EnumErrorDesfire.ERR_NOSAMEDATA; 
                            }
                        }
                    }
                    else {
                        badgeDesFire.setReturnCodeDesfire(((TrameGetFileIDs)entry.getTrame()).getAnswer().errorCodeDesFire.getValue());                        
                        return EnumErrorDesfire.ERR_UNKNOWN;
                    }
                }
            }
        }        
        
       // Even when every file matches, the result is ASK_USERVALIDATION, so the caller decides
       // whether to go on.
       return EnumErrorDesfire.ASK_USERVALIDATION;
    }

    /**
     * Suppression des Applis écriture présentes sur le badge et réécriture des données
     * @return 
     */
    private EnumErrorDesfire forceRewriteDesfire() {
        // For each compatible application, switches to "000000" with the master key,
        // authenticates, deletes the application and rebuilds it as createAllApplisDesfire does.
        // The first failure stops the loop, and applications handled before it stay rebuilt.
        for (String keyApp : badgeDesFire.getAppliDataCompatible()) {
            AppliDesfire app = badgeDesFire.getListAppliWrite().get(keyApp);

            // Select Appli 000000
            if (!selectAppliDesFire(new AppliDesfire("000000", badgeDesFire.getMasterKey()))) {
                // A failed selection is reported as ERR_AUTHENTAPPLI too, so the two failures
                // cannot be told apart from the result.
                return EnumErrorDesfire.ERR_AUTHENTAPPLI;
            }

            // Authentication 1ere clef
            if (!authentificationDesFire(badgeDesFire.getCryptage(), badgeDesFire.getMasterKey())) {
                return EnumErrorDesfire.ERR_AUTHENTAPPLI;
            }

            // Suppression application
            if (!deleteApplicationDesfire(app))
                return EnumErrorDesfire.ERR_DELETEAPPLI;

            // A failed delete has already returned above, so creation starts only once the old
            // application has been removed.
            if (!createAppliDesFire(app))
                return EnumErrorDesfire.ERR_CREATEAPPLI;

            if (!updateAppliDesfire(app))
                return EnumErrorDesfire.ERR_UPDATEAPPLI;

            if (!createFilesDesfire(app))
                return EnumErrorDesfire.ERR_CREATEFILE;
        }

        // MAJ_OK, not OK, marks the result of a rewrite, as against a first write.
        return EnumErrorDesfire.MAJ_OK;
    }


    private boolean deleteApplicationDesfire(AppliDesfire app) {

        Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "**  SUPPRESSION APPLICATION **");

        if (getDeviceSelected() == null)
            return false;

        TrameEntry entry = new TrameEntry(new TrameDeleteAppli());
        ((TrameDeleteAppli)entry.getTrame()).getRequest().codeAID.setValue(app.getData());
        if (entry.run(getDeviceSelected())) {
            if (((TrameDeleteAppli)entry.getTrame()).getAnswer().errorCodeDesFire.getValue() == 0x00) {
                return true;
            }
            else {
                badgeDesFire.setReturnCodeDesfire(((TrameDeleteAppli)entry.getTrame()).getAnswer().errorCodeDesFire.getValue());

                return false;
            }
        }

        return false;
    }

    /**
     * Analyse l'existence d'une application du Schéma Fdi et des fichiers associés
     * @return 
     */
    private EnumErrorDesfire analyseDesfire() {
        // Returns OK whenever there is no device or no answer. Only a nonzero answer code gives
        // ERR_UNKNOWN.
        Logger.getLogger(EncoderManager.class.getName()).log(Level.INFO, "** ANALYSE BADGE **");        

        if (getDeviceSelected() == null)
            return EnumErrorDesfire.OK;

        TrameEntry entry = new TrameEntry(new TrameGetAppliIDs());
        if (entry.run(getDeviceSelected())) {
            if (((TrameGetAppliIDs)entry.getTrame()).getAnswer().errorCodeDesFire.getValue() != 0x00) {

                badgeDesFire.setReturnCodeDesfire(((TrameGetAppliIDs)entry.getTrame()).getAnswer().errorCodeDesFire.getValue());

                return EnumErrorDesfire.ERR_UNKNOWN;
            }

            int nbApp = ((TrameGetAppliIDs)entry.getTrame()).getAnswer().nbAppli.getValue().byteValue();
            for (int i = 0; i < nbApp ; i++) {
                HexaStringField codeAid = ((TrameGetAppliIDs)entry.getTrame()).getAnswer().codeAID.getItem(i);
                codeAid.setInverted(false);

                // Every AID on the badge is recorded as a read application, whether or not it
                // belongs to the write set.
                AppliDesfire appli = new AppliDesfire(codeAid.toString());
                badgeDesFire.addAppliReadDesfire(appli);

                if (badgeDesFire.getListAppliWrite().containsKey(codeAid.toString())) {
                    // Appli fdi TROUVE
                    AppliDesfire appWrite = badgeDesFire.getListAppliWrite().get(codeAid.toString());
                    // The result of analyseAppli is not checked. A failure only leaves that
                    // application's read entry without its key or files.
                    analyseAppli(appWrite, appli);
                }
            }

            return EnumErrorDesfire.OK;
        }

        return EnumErrorDesfire.OK;
    }

    /**
     * Analyse application
     * @param appToAnalyse application à analyser (issu du datatounot)
     * @param appFind description de l'application trouvée (analyse du badge)
     * @return 
     */
    private boolean analyseAppli(AppliDesfire appToAnalyse, AppliDesfire appFind) {
        // Selects "000000" with the master key, authenticates, then selects the application and
        // authenticates with its key. Any failure here returns false before appFind is changed.
        if (!selectAppliDesFire(new AppliDesfire("000000", badgeDesFire.getMasterKey()))) {
            return false;
        }

        // Authentication 1ere clef
        if (!authentificationDesFire(badgeDesFire.getCryptage(), badgeDesFire.getMasterKey())) {
            return false;
        }

        if (!selectAppliDesFire(appToAnalyse)) {
            return false;
        }

        if (!authentificationDesFire(badgeDesFire.getCryptage(), appToAnalyse.getKey())) {
            return false;
        }

        // The key is copied only after authentication with it has succeeded, so appFind records a
        // key that worked.
        appFind.setKey(appToAnalyse.getKey());

        // --> GetFileIds
        TrameEntry entry = new TrameEntry(new TrameGetFileIDs());
        // All file reads run before any file-key authentication, while the application key is the
        // last one authenticated.
        if (entry.run(getDeviceSelected())) {
            if (((TrameGetFileIDs)entry.getTrame()).getAnswer().errorCodeDesFire.getValue() != 0x00) {                
                badgeDesFire.setReturnCodeDesfire(((TrameGetFileIDs)entry.getTrame()).getAnswer().errorCodeDesFire.getValue());
                return false;
            }

            int nbFile = ((TrameGetFileIDs)entry.getTrame()).getAnswer().nbFile.getValue().byteValue();
            // --> ReadFile
            for (int i = 0; i < nbFile; i++)
                readFileDesfire(appFind, ((TrameGetFileIDs)entry.getTrame()).getAnswer().fileID.getItem(i).getValue().byteValue());

            // A file that is also in the write set is tested with its own key, using the file
            // number as the key number. A key that authenticates is copied onto the file read.
            for (int i = 0 ; i < nbFile ; i++) {
                int numFile = ((TrameGetFileIDs)entry.getTrame()).getAnswer().fileID.getItem(i).getValue().byteValue();

                FileDesFire filetoAnalyse = appToAnalyse.getFilesDesFires().get(numFile);
                if (filetoAnalyse != null) {
                    // Authentification fichier
                    boolean isAuth = authentificationDesFire(badgeDesFire.getCryptage(), filetoAnalyse.getKey(), numFile);

                    if (isAuth)
                    {//Si le fichier trouvé est identique a celui écrit, recupere la clef du fichier pour la description du badge lu
                       FileDesFire fileFind = appFind.getFilesDesFires().get(numFile);
                       // A file whose read failed above is not in the application read.
                       if (fileFind != null)
                           fileFind.setKey(filetoAnalyse.getKey());
                    }
                }
            }
            // Reaching here returns true whatever the per-file authentications gave. A missing
            // GetFileIDs answer also returns true, with nothing read.
            return true;
        }
        return true;
    }

    
}
