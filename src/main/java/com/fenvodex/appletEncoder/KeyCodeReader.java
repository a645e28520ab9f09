/*
 * Browser applet that exposes an EncoderManager to page scripts. start reads applet parameters,
 * builds the manager and optionally starts it, then calls a JavaScript callback with the applet
 * itself. Scripts register listeners through the add methods; each wraps a script object in an
 * inner adapter that first notifies a fixed page function of the event name, then forwards the
 * event through JSObject.call. Listener ids come from the manager and are given back to
 * removeListener. The add and remove methods need start to have created the manager first.
 */
package com.fenvodex.appletEncoder;

import com.fenvodex.communication.Usb;
import com.fenvodex.trames.JarVersion;
import com.fenvodex.trames.communications.TrameEntry;
import com.fenvodex.trames.communications.devices.DeviceConnected;
import com.fenvodex.trames.communications.events.EnumActionListener;
import com.fenvodex.trames.communications.events.RunnedTrameEntryListener;
import com.fenvodex.trames.communications.events.TrameNotificationListener;
import com.fenvodex.trames.dataDefinition.encodeur.DataBadge;
import com.fenvodex.trames.errors.TrameNotification;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * init only sets the logging level, enabled when a marker file exists; all device work begins in
 * start.
 */
public class KeyCodeReader extends JApplet
{

	/** The encoder manager. */
	private EncoderManager em;
	
	/** The version of applet reader. */
    private String version = "1.0.16";
	
    /**
     * Created by the first selectFile call and reused afterwards, so later dialogs open in the
     * last folder used.
     */
    private JFileChooser chooser = null;
    
	/** The callback function name */
    private String callback = "__fdi_device_callback";
    
    /**
     * Set from the startManager parameter; isActive uses it so that a manager left unstarted on
     * purpose still counts as active.
     */
    private boolean autoStart = true;
	/**
	 * @see java.applet.Applet#init()
	 */
	public void init()
	{

            try {
                System.setSecurityManager(null);
            } catch (Exception ex) {

            }
		try
		{
			// Logging is switched on only when a marker file exists at a path that depends on the
			// OS; any failure while checking leaves the logging level unchanged.
			String os = System.getProperty("os.name").toLowerCase();
                        String path;
                        if (os.indexOf("win") >= 0)
                            path = "c:/fdi_bedev.txt";
                        else
                            path = "/var/www/fdi_bedev";
                        File f = new File(path);
                        
                        setLogEnabled(f.exists());
		}
		catch(Throwable e)
		{
		}

		Logger.getLogger(KeyCodeReader.class.getName()).log(Level.INFO, "init");
		
	}
	
	/**
	 * @see java.applet.Applet#start()
	 */
	public void start()
	{
		Logger.getLogger(KeyCodeReader.class.getName()).log(Level.INFO, "start");
		super.start();
		try
		{
			callback = getStringParameter("callback", "__fdi_device_callback");
			
			String appId = getParameter("appId");
			
			em = new EncoderManager(appId);
                        // checkBadgeEvent defaults to true and readAllBadge1356 to false when the
                        // parameter is absent.
                        boolean checkBadgeEvent = getBooleanParameter("checkBadgeEvent", true);
                        em.setCheckBadgeEvent(checkBadgeEvent);
                        boolean readAll1356 = getBooleanParameter("readAllBadge1356", false);
                        em.setReadAllBadge1356(readAll1356);
			
			Logger.getLogger(KeyCodeReader.class.getName()).log(Level.INFO, "JVM : {0}", System.getProperty("java.version"));
                        
                        String startManager = getParameter("startManager");
                        // Only the exact values 0 or false turn auto start off; a missing
                        // parameter or any other value, such as FALSE, starts the manager. When
                        // auto start is off, the shared USB controller is stopped instead.
                        autoStart = false;
                        if(startManager == null  || (!startManager.equals("0") && !startManager.equals("false")))
                            autoStart = true;
                        
               
                        if(!autoStart) {
                            Usb.CTRL_USB.stop();
                        }
                        else {
                            em.start();
                        }
			
		}
		catch(Exception e)
		{
			Logger.getLogger(KeyCodeReader.class.getName()).log(Level.SEVERE, null, e);
		}
		
		// The callback is called even if manager setup failed, and receives this applet; a missing
		// page function is logged, not rethrown.
		JSObject window = JSObject.getWindow(this);
		Logger.getLogger(KeyCodeReader.class.getName()).log(Level.INFO, "Calling JS callback: {0}", callback);
		try
		{
			window.call(callback, new Object[] { this });
		}
		catch(JSException e)
		{
                        Logger.getLogger(KeyCodeReader.class.getName()).log(Level.INFO, "message", e);
		}
	}
	
	/**
	 * @see java.applet.Applet#stop()
	 */
	public void stop()
	{
		Logger.getLogger(KeyCodeReader.class.getName()).log(Level.INFO, "stop");
		super.stop();
		// em is null when stop comes before start, or when start failed before creating it.
		if (em != null)
			em.stop();
	}

	@Override
	public boolean isActive() {
            // Active requires the manager to exist and be started, unless auto start was turned
            // off, in which case an idle manager also counts.
            return super.isActive()  && em != null && (em.isStarted() || !autoStart);
	}
	
	/**
	 * Retourne la version du composant.
	 * 
	 * @return the version
	 */
        public String getVersion()
	{
		try
		{
			// The jar's version and build number are preferred; if reading them fails, the fixed
			// version string is returned.
			JarVersion.Version v = JarVersion.getVersion(KeyCodeReader.class);
			return v.getVersion() + " build " + v.getBuildNumber();
		}
		catch(Exception e)
		{
			return version;
		}
	}

	/**
	 * Récupère l'encoderManager.
	 * 
	 * @return EncoderManager l'encoderManager
	 */
	public EncoderManager getEncoderManager()
	{
		return em;
	}
        
        
        
        public String selectFile(String ...filters) {
            if(chooser == null) {
                try {
                    // The system look and feel is set once, just before the first chooser is
                    // built; if that fails, the default is kept.
                    UIManager.setLookAndFeel(
                    UIManager.getSystemLookAndFeelClassName());
                }
                catch (Exception ex) {
                    Logger.getLogger(KeyCodeReader.class.getName()).log(Level.SEVERE, null, ex);
                }
                chooser = new JFileChooser();
            }
            // Filters from an earlier call are cleared so that only this call's filters are
            // offered.
            chooser.resetChoosableFileFilters();
            try {
                for(int i = 0; i<filters.length; i++) {
                    String s = filters[i];
                    // Each filter is a comma-separated string with the description first and the
                    // extensions after it: "Images,png,jpg" gives a filter described as Images
                    // that accepts png and jpg. Entries with fewer than two parts are ignored.
                    String[] list = s.split(",");
                    if(list.length >= 2) {
                        String[] extenssions = new String[list.length -1];
                        System.arraycopy(list, 1, extenssions, 0, extenssions.length);
                        javax.swing.filechooser.FileFilter fileFilter = new FileNameExtensionFilter(list[0], extenssions);
                        chooser.addChoosableFileFilter(fileFilter);
                    }
                }
            }catch (Exception e) {
                Logger.getLogger(KeyCodeReader.class.getName()).log(Level.INFO, "", e);
            }
            int returnVal = chooser.showOpenDialog(null);
            if(returnVal == JFileChooser.APPROVE_OPTION) {
                return chooser.getSelectedFile().getPath();
            }
            // Cancelling or closing the dialog returns an empty string, not null.
            return "";
        }
        
        
        
        public void setLogEnabled(boolean value) {
            Logger logger = Logger.getLogger("");
            // Sets the root logger, so every logger without its own level follows it.
            logger.setLevel(value?Level.ALL: Level.OFF);
        }
        
        public void addListeners(JSObject jsObj) {
            // Each handler is copied onto its own new script object, so one object with several
            // handlers becomes separate listeners. A proxy that cannot be built is skipped, and
            // the listener ids are discarded.
            JSObject o = createListenerProxy(jsObj, "passwordFail");
            if(null != o) {
                addPasswordFailListener(o);
            }            
            
            o = createListenerProxy(jsObj, "trameNotification");
            if(null != o) {
                addTrameNotificationListener(o);
            }              

            o = createListenerProxy(jsObj, "trameSent");
            if(null != o) {
                addTrameSentListener(o);
            } 
            
            
        }
        
        private JSObject createListenerProxy(JSObject jsObj, String functionName) {
           
            JSObject window = JSObject.getWindow(this);
            JSObject ret;
            try {
                // A new object is created in the page's window by eval and given only the named
                // member, so the adapter later calls that one function on it.
                ret = (JSObject) window.eval("new Object();");
                ret.setMember(functionName, jsObj.getMember(functionName));
                return ret;
            }
            catch (JSException ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.INFO, "exception / attribute not found "+functionName, ex);
            }
            return null;
           
        }

	/**
	 * Adds an ReceiveBadgeListener.
	 * 
	 * @param jsObj the js obj
	 * 
	 * @return The listener id
	 */
	public int addReceiveBadgeListener(JSObject jsObj)
	{
		// Requires start to have created em first; each add method registers a new adapter and
		// returns the manager's id for it.
		return em.addReceiveBadgeListener(new JSReceiveBadgeListener(jsObj));
	}
        
        /**
	 * Adds an DeviceChangeListener.
	 * 
	 * @param jsObj The js object
	 * 
	 * @return The listener id
	 */
	public int addDeviceChangeListener(JSObject jsObj)
	{
		return em.addDeviceChangeListener(new JSDeviceChangeListener(jsObj));
	}
	
	/**
	 * Adds an ProgressUpdateListener.
	 * 
	 * @param jsObj the js obj
	 * 
	 * @return The listener id
	 */
	public int addProgressUpdateListener(JSObject jsObj)
	{
		return em.addProgressUpdateListener(new JSProgressUpdateListener(jsObj));
	}
	
	/**
	 * Adds an PasswordFailListener.
	 * 
	 * @param jsObj the js obj
	 * 
	 * @return The listener id
	 */
	public int addPasswordFailListener(JSObject jsObj)
	{
		return em.addPasswordFailListener(new JSPasswordFailListener(jsObj));
	}
        
	/**
	 * Adds an TrameNotificationListener.
	 * 
	 * @param jsObj The js object
	 * 
	 * @return The listener id
	 */
	public int addTrameNotificationListener(JSObject jsObj)
	{

		return em.addNotificationTrameListener(new JSTrameNotificationListener(jsObj));
	}
        
	/**
	 * Adds an RunnedTrameEntryListener.
	 * 
	 * @param jsObj The js object
	 * 
	 * @return The listener id
	 */
	public int addTrameSentListener(JSObject jsObj)
	{
		return em.addTrameSentListener(new JSTrameSentListener(jsObj));
	}
	
	/**
	 * Remove a Listener.
	 * 
	 * @param listenerId The listener id
	 */
	public void removeListener(int listenerId)
	{
		// The id is one returned by an add method; the same em precondition applies.
		em.removeListener(listenerId);
	}
        
        private void notifyJSEvent(String name) {
            try {
                JSObject window = JSObject.getWindow(this);
                // Every adapter calls this fixed page function with its own class name before
                // forwarding its event; a script error here is printed and does not stop the
                // event.
                if (window != null) window.call("__fdi_device_callback_notify", new Object[] { name });
            }
            catch(JSException e) {
                e.printStackTrace();
            }            
        }
	
	/**
	 * Gets the string parameter.
	 * 
	 * @param name the name
	 * @param defaultValue the default value
	 * 
	 * @return the string parameter
	 */
	private String getStringParameter(String name, String defaultValue)
	{
		String value = getParameter(name);
		if (value == null)
			return defaultValue;
		return value;
	}

	/**
	 * Gets the boolean parameter.
	 * 
	 * @param name the name
	 * @param defaultValue the default value
	 * 
	 * @return the boolean parameter
	 */
	private boolean getBooleanParameter(String name, boolean defaultValue)
	{
		String value = getParameter(name);
		if (value == null)
			return defaultValue;
		// Only true or 1, ignoring case and surrounding spaces, gives true; any other value that
		// is present, such as yes, gives false rather than the default.
		return value.trim().equalsIgnoreCase("true") || value.trim().equalsIgnoreCase("1");
	}
	
	/**
	 * JSReceiveBadgeListener
	 */
	public class JSReceiveBadgeListener implements ReceiveBadgeListener
	{
		private final JSObject jsObj;

		public JSReceiveBadgeListener(JSObject jsObj)
		{
			this.jsObj = jsObj;
		}

		@Override
		public void receive(DataBadge iBadgeInfo)
		{
                    // Any Throwable from the script call is logged, so the manager's badge
                    // dispatch never sees script errors.
                    notifyJSEvent("JSReceiveBadgeListener");
			try
			{
				jsObj.call("receive", new Object[] { iBadgeInfo });
			}
			catch(Throwable e)
			{
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "exception / receive", e);
			}
		}
	}
        
   
	
	/**
	 * JSProgressUpdateListener
	 */
	public class JSProgressUpdateListener implements ProgressUpdateListener
	{
		private final JSObject jsObj;

		public JSProgressUpdateListener(JSObject jsObj)
		{
			this.jsObj = jsObj;
		}

		/**
		 * @see com.fenvodex.appletEncoder.ProgressUpdateListener#progress(int,
		 *      int, boolean)
		 */
		@Override
		public void progress(int iProgress, int iTotal, boolean iStop)
		{
                // Progress, total and the stop flag are forwarded as three separate script
                // arguments.
                KeyCodeReader.this.notifyJSEvent("JSProgressUpdateListener");
			try
			{
				jsObj.call("progress", new Object[] { iProgress, iTotal, iStop });
			}
			catch(Throwable e)
			{
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "exception / progress", e);
			}
		}
	}

	/**
	 * JSPasswordFailListener
	 */
	public class JSPasswordFailListener implements PasswordFailListener
	{
		private final JSObject jsObj;

		public JSPasswordFailListener(JSObject jsObj)
		{
			this.jsObj = jsObj;
		}

		/**
		 * @see com.fenvodex.appletEncoder.PasswordFailListener#passwordFail(java.lang.String)
		 */
		@Override
		public void passwordFail(String cyphPass)
		{
                    // cyphPass is passed through unchanged; it is empty when the manager reports a
                    // failure without a login frame.
                    KeyCodeReader.this.notifyJSEvent("JSPasswordFailListener");
			try
			{
				jsObj.call("passwordFail", new Object[] { cyphPass });
			}
			catch(Throwable e)
			{
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "exception / passwordFail", e);
			}
		}
	}
        
	
	/**
	 * JSTrameNotificationListener
	 */
	public class JSTrameNotificationListener extends TrameNotificationListener
	{
		private final JSObject jsObj;

		public JSTrameNotificationListener(JSObject jsObj)
		{
			this.jsObj = jsObj;
		}

        @Override
        public EnumActionListener doCheckAction(TrameNotification iTrameNotification) {
            KeyCodeReader.this.notifyJSEvent("JSTrameNotificationListener");
            try {
                Logger.getLogger(this.getClass().getName()).log(Level.INFO, "trameNotification ...");
                // The script's return value is matched case-insensitively against the
                // EnumActionListener names, so "continue" gives CONTINUE; a non-string, an unknown
                // name or an exception gives STOP.
                Object retour = jsObj.call("trameNotification", new Object[]{iTrameNotification});
                if (retour instanceof String) {
                    for (EnumActionListener action : EnumActionListener.values()) {
                        if (action.toString().equalsIgnoreCase((String) retour)) {
                            return action;
                        }
                    }
                    Logger.getLogger(this.getClass().getName()).log(Level.INFO, "code retour de trameNotification \"{0}\" non reconnu", retour);
                }
                else {
                    Logger.getLogger(this.getClass().getName()).log(Level.INFO, "code retour de trameNotification \"{0}\" doit être une chaine", retour);
                }
            }
            catch (Throwable e) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "exception / trameNotification", e);
            }
            return EnumActionListener.STOP;
        }                
	}
        
	/**
	 * JSTrameSentListener
	 */
	public class JSTrameSentListener implements RunnedTrameEntryListener
	{
		private final JSObject jsObj;

		public JSTrameSentListener(JSObject jsObj)
		{
			this.jsObj = jsObj;
		}

        @Override
        public void runned(TrameEntry iEntry, boolean iRunned) {
            KeyCodeReader.this.notifyJSEvent("JSTrameSentListener");
            try {
                // The entry and its run flag are passed as two arguments, and script errors are
                // logged rather than thrown back to the manager.
                jsObj.call("trameSent", new Object[]{iEntry, iRunned});
            }
            catch (Throwable e) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "exception / trameSent", e);
            }
        }                
	}
        
	/**
	 * JSDeviceChangeListener
	 */
	public class JSDeviceChangeListener implements DeviceChangeListener
	{
		private final JSObject jsObj;

		public JSDeviceChangeListener(JSObject jsObj)
		{
			this.jsObj = jsObj;
		}

        /**
		 * @see com.fenvodex.appletEncoder.DeviceChangeListener#deviceChange(com.fenvodex.trames.communications.devices.DeviceConnected)
		 */
		@Override
		public void deviceChange(DeviceConnected iInfos)
		{
		    KeyCodeReader.this.notifyJSEvent("JSDeviceChangeListener");
            try
			{
		    	// The device data object is passed to the script unchanged.
		    	jsObj.call("deviceChange", new Object[] { iInfos });
			}
			catch(Throwable e)
			{
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "exception / deviceChange", e);
			}
		}
	} 
   
}
