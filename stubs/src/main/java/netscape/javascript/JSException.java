/* Stand-in for the browser's JavaScript bridge (netscape.javascript, given by the browser's Java plug-in): the page that loads the applet registers its window here. */
package netscape.javascript;

public class JSException extends RuntimeException {

    public JSException(String message) {
        super(message);
    }
}
