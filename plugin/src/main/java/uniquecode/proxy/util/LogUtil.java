/*
 * Prints each message to standard output with a fixed tag.
 */
package uniquecode.proxy.util;

public class LogUtil {
    public static void log(String message) {
        System.out.println("[AUTH] " + message);
    }
}
