/*
 * Extends the frame entry manager with an automatic login: a notification listener reacts to
 * device return codes by sending a login frame built from the stored password. It then reports
 * password or login failures to the registered listeners. That listener is registered only by
 * addAppletListeners, so the automatic login works only after that method has been called. Loaders
 * are chosen from a format name and created by reflection, and file, path and string inputs all
 * end up in the stream-based load. run switches off data notification on the device before
 * delegating and closes non-pluggable devices afterwards.
 */
package com.fenvodex.appletEncoder;

import com.fenvodex.communication.AbstractCommDevice;
import com.fenvodex.trames.AbstractTrame;
import com.fenvodex.trames.commun.TrameLogin;
import com.fenvodex.trames.communications.EnumLoaderFormat;
import com.fenvodex.trames.communications.TrameEntry;
import com.fenvodex.trames.communications.TrameEntryManager;
import com.fenvodex.trames.communications.events.EnumActionListener;
import com.fenvodex.trames.communications.events.TrameNotificationListener;
import com.fenvodex.trames.communications.loaders.AbstractTrameEntryManagerLoader;
import com.fenvodex.trames.errors.TrameNotification;
import com.fenvodex.trames.errors.TrameReturnCodeError;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventListener;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppletTrameEntryManager extends TrameEntryManager {

	/**
	 * Password sent by the automatic login; it is read through getPassword each time a login frame
	 * is built, so a later setPassword affects the next login.
	 */
	private String password = "0000";


    /**
     * Returns CONTINUE only when a login frame sent in answer to return code 17 succeeds, so the
     * interrupted run can go on; every other path returns STOP.
     */
    private TrameNotificationListener tnl = new TrameNotificationListener() {
        @Override
        public EnumActionListener doCheckAction(TrameNotification iTrameNotification) {
            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "************ Auto password send *********");
            // Only return-code errors that are not already stopping are handled; null and other
            // notifications fall through to the final STOP.
            if (iTrameNotification != null && !iTrameNotification.isMustStop() && iTrameNotification instanceof TrameReturnCodeError) {
                TrameReturnCodeError tce = (TrameReturnCodeError) iTrameNotification;
                // 17: the device asks for a login before accepting the frame
                if (tce.getReturnCode() == 17) {
                    TrameLogin login = new TrameLogin();
                    login.getRequest().password.setValue(getPassword());
                    // The login entry is run on the same device and with the protocol of the frame
                    // that was refused.
                    TrameEntry trameEntry = getNewTrameEntry(login);
                    if (trameEntry.run(getComm(), iTrameNotification.getTrame().getProtocol())) {
                        return EnumActionListener.CONTINUE;
                    }
                    // 16: invalid password
                    if (login.getLastAnswer().getErrorCode() == 16) {
                        firePasswordFail(login);
                    } else {
                        Logger.getLogger(this.getClass().getName()).log(Level.INFO, ">>> Login fail");
                        fireTrameNotifyError(login);
                    }
                }
                // A login that failed after code 17 also falls through to the final STOP, because
                // a return code cannot be both 17 and 16. For code 16, the rejected frame is
                // passed on only when it is itself a login; otherwise null is passed, which
                // listeners receive as an empty string.
                if (tce.getReturnCode() == 16) {
                    if(iTrameNotification.getTrame() instanceof TrameLogin) {
                        firePasswordFail((TrameLogin) iTrameNotification.getTrame());
                    }
                    else {
                        firePasswordFail(null);
                    }
                        
                    return EnumActionListener.STOP;
                }
            }
            return EnumActionListener.STOP;
        }
    };
  
	/**
	 * Gets the password.
	 * 
	 * @return the password
	 */
	public String getPassword()
	{
		return password;
	}
	
	/**
	 * Sets the password.
	 * 
	 * @param password the new password
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}
	
    /**
     * Null entries are skipped. Each call registers the auto-login listener, which is what enables
     * the automatic login.
     */
    public void addAppletListeners(List<EventListener> listeners) {
        for(EventListener l:listeners) {
            if (l == null) continue;
            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "addAppletListeners : {0}", l.getClass().getName());
            getListeners().add(l);
        }
        addOnNotificationTrameListener(tnl);

    }
    
    
    /**
     * Load.
     * 
     * @param iIs the input stream
     * @param format the format
     * 
     * @return true, if successful
     */
    public boolean load(InputStream iIs, String format) {
        EnumLoaderFormat loaderFormat;
        
        // A null stream gives false even for the NONE format, which otherwise succeeds without
        // reading anything.
        if ((loaderFormat = EnumLoaderFormat.valueOf(format)) == null || iIs == null)
            return false;
        String className = loaderFormat.getClassName();
        if (loaderFormat == EnumLoaderFormat.NONE) {
            return true;
        }
        try {
            // The loader class named by the format is built with its no-argument constructor; any
            // reflection or loader exception is logged and yields false.
            Class<?> c = Class.forName(className);
            AbstractTrameEntryManagerLoader loader = (AbstractTrameEntryManagerLoader) c.newInstance();
            return loader.load(this, iIs);
        } catch (Exception ex) {
            Logger.getLogger(AppletTrameEntryManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    
    public final boolean load(File f, String format) {
        // A missing or unreadable file gives false without being opened; try-with-resources closes
        // the stream once loading returns.
        if (f.exists() && f.canRead()) {
            try (InputStream is = new FileInputStream(f)) {
                return load(is, format);
            } catch (IOException ex) {
                Logger.getLogger(AppletTrameEntryManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return false;
    }
    
    
    public final boolean load(String file, String format) {
        File f = new File(file);
       return load(f, format);
    }
    
    
    public boolean loadFromString(String data, String format) {
        if (data == null || data.isEmpty()) {
            return false;
        }
        
        // getBytes uses the platform default charset, so non-ASCII text is encoded according to
        // the JVM's settings.
        InputStream is = new ByteArrayInputStream(data.getBytes());
        
        return load(is, format);
    }

    @Override
    public TrameEntry run(AbstractCommDevice iComm, TrameEntry iTrame) {
        if (iComm.isNotifyOnData()) {
            iComm.setNotifyOnData(false);
        }
        TrameEntry res = super.run(iComm, iTrame);
        // Non-pluggable devices are closed once the run returns, whatever its result.
        if (iComm != null && !iComm.isPlugable()) {
            iComm.close();
        }
        return res;
    }
    
    
    
    /**
     * Each PasswordFailListener gets the cypherPass value from the login's answer, or an empty
     * string when no login frame is given.
     */
    private void firePasswordFail(TrameLogin login) {
        for (EventListener ev : getListeners()) {
            if (ev instanceof PasswordFailListener) {
                ((PasswordFailListener) ev).passwordFail(login != null ? login.getAnswer().cypherPass.getValue() : "");
            }
        }
    }   
    
    
    private void fireTrameNotifyError(AbstractTrame te) {
        for (EventListener ev : getListeners()) {
            Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Notify error : {0}", ev.getClass().getName());
            if (ev instanceof TrameNotificationListener) {
                // The frame's own last error is preferred; when it is absent, a return-code error
                // is built from the last answer's error code.
                TrameNotification iTrameNotification = te.getLastError();
                if (iTrameNotification == null) {
                    iTrameNotification = new TrameReturnCodeError(te, te.getLastAnswer().getErrorCode());
                } 
                Logger.getLogger(this.getClass().getName()).log(Level.INFO, "Notify error : {0}", te.getLastAnswer().getErrorCode());
                ((TrameNotificationListener)ev).checkAction(iTrameNotification);
            }
        }
    }
    
    
    /**
     * The new entry receives listeners through addListeners before it is returned, so the login's
     * events go through the same listener setup as other entries.
     */
    private TrameEntry getNewTrameEntry(AbstractTrame iTrame) {
        TrameEntry trameEntry = new TrameEntry(iTrame);
        addListeners(trameEntry);
        return trameEntry;
    }
    
}
