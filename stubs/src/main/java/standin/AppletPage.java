/*
 * Stand-in for the web page that loads the applet (the host's part: a browser, its page and the
 * page's JavaScript). Its <param>s are name=value arguments; its window's callback registers
 * listeners that print every event; init() and start() run at once, stop() when its input ends.
 */
package standin;

import com.fenvodex.appletEncoder.KeyCodeReader;
import com.fenvodex.trames.dataDefinition.encodeur.DataBadge;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class AppletPage {

    /** An object of the page: a map whose function members are Java functions. */
    public static class PageObject extends JSObject {

        private final Map<String, Object> members = new ConcurrentHashMap<>();

        /** Sets a function member. */
        public PageObject function(String name, Function<Object[], Object> f) {
            members.put(name, f);
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object call(String methodName, Object[] args) {
            Object f = getMember(methodName);
            if (!(f instanceof Function)) {
                throw new JSException(methodName + " is not a function");
            }
            return ((Function<Object[], Object>) f).apply(args);
        }

        @Override
        public Object eval(String s) {
            // Only the exact script new Object(); is evaluated here, giving an empty object, while
            // a browser's JavaScript evaluates any script.
            if (!"new Object();".equals(s.trim())) {
                throw new JSException("cannot evaluate " + s);
            }
            return new PageObject();
        }

        @Override
        public Object getMember(String name) {
            Object m = members.get(name);
            if (m == null) {
                throw new JSException(name + " is undefined");
            }
            return m;
        }

        @Override
        public void setMember(String name, Object value) {
            members.put(name, value);
        }
    }

    /** Loads the applet as the page's <applet> tag would, with its window, then runs init() and start(). */
    public static KeyCodeReader load(Map<String, String> params, PageObject window) {
        KeyCodeReader applet = new KeyCodeReader();
        applet.setStub(new AppletStub() {
            // Always true here, even after stop(); a browser's stub reports the applet active only
            // from just before start() until just before stop().
            public boolean isActive() {
                return true;
            }

            // The document base, code base and applet context are all null here, where a browser
            // gives the page's URL, the URL of the applet's code and a working context.
            public URL getDocumentBase() {
                return null;
            }

            public URL getCodeBase() {
                return null;
            }

            public String getParameter(String name) {
                return params.get(name);
            }

            public AppletContext getAppletContext() {
                return null;
            }

            public void appletResize(int width, int height) {
            }
        });
        JSObject.registerWindow(applet, window);
        applet.init();
        applet.start();
        return applet;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String a : args) {
            params.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        }
        PageObject listener = new PageObject();
        for (String event : new String[] {"deviceChange", "progress", "passwordFail", "trameSent", "trameNotification"}) {
            listener.function(event, a -> {
                System.out.println(event + " " + Arrays.toString(a));
                return "STOP";
            });
        }
        listener.function("receive", a -> {
            DataBadge b = (DataBadge) a[0];
            System.out.println("receive " + b.code + " key " + b.codeKey + " colour " + b.color + " SAK " + b.uc_SAK);
            return null;
        });
        PageObject window = new PageObject();
        window.function(params.getOrDefault("callback", "__fdi_device_callback"), a -> {
            KeyCodeReader applet = (KeyCodeReader) a[0];
            System.out.println("applet " + applet.getVersion());
            applet.addReceiveBadgeListener(listener);
            applet.addDeviceChangeListener(listener);
            applet.addProgressUpdateListener(listener);
            applet.addListeners(listener);
            return null;
        });
        window.function("__fdi_device_callback_notify", a -> null);
        KeyCodeReader applet = load(params, window);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        while (in.readLine() != null) {
            System.out.println("active " + applet.isActive());
        }
        applet.stop();
        System.exit(0);
    }
}
