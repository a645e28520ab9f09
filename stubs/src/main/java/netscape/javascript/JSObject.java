/* Stand-in for the browser's JavaScript bridge (netscape.javascript, given by the browser's Java plug-in): the page that loads the applet registers its window here. */
package netscape.javascript;

import java.applet.Applet;
import java.util.Map;
import java.util.WeakHashMap;

/** A JavaScript object of the page. */
public abstract class JSObject {

    private static final Map<Applet, JSObject> WINDOWS = new WeakHashMap<>();

    public abstract Object call(String methodName, Object[] args) throws JSException;

    public abstract Object eval(String s) throws JSException;

    public abstract Object getMember(String name) throws JSException;

    public abstract void setMember(String name, Object value) throws JSException;

    /** The window of the page that holds the applet. */
    public static synchronized JSObject getWindow(Applet applet) throws JSException {
        JSObject window = WINDOWS.get(applet);
        if (window == null) {
            throw new JSException("no window for " + applet);
        }
        return window;
    }

    /** Called by the page (the host's part) when it loads the applet. */
    public static synchronized void registerWindow(Applet applet, JSObject window) {
        WINDOWS.put(applet, window);
    }
}
