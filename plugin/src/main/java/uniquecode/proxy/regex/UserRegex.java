/*
 * Compiles a whole-string character-class pattern once at construction and returns that same
 * instance on every get.
 */
package uniquecode.proxy.regex;

import java.util.regex.Pattern;

public class UserRegex {

    Pattern userName;

    public UserRegex() {
        userName = Pattern.compile("^[0-9a-zA-Z-_]+$");
    }

    public Pattern getUserName() {
        return userName;
    }
}
