/*
 * Turns ampersand-coded legacy colour text into Adventure components, one string or a whole
 * collection, and can re-encode it with section-sign codes. Null text becomes an empty component
 * or an empty string, so callers can pass missing config values.
 */
package uniquecode.proxy.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public class TextUtil {

    public static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    public static TextComponent color(String text) {
        if (text == null) {
            return Component.empty();
        }
        return LEGACY.deserialize(text);
    }

    public static String colorAsString(String text) {
        if (text == null) {
            return "";
        }
        // Parses the ampersand codes and writes them back as section-sign codes, so "&aHi" becomes
        // "§aHi".
        return LegacyComponentSerializer.legacySection().serialize(LEGACY.deserialize(text));
    }

    /**
     * Colours each entry in iteration order, one component per string.
     */
    public static List<TextComponent> color(Collection<String> collection) {
        List<TextComponent> local = new ArrayList<>();
        for (String s : collection) {
            local.add(color(s));
        }
        return local;
    }

    public static List<TextComponent> color(Collection<String> collection, String replace, String to) {
        List<TextComponent> local = new ArrayList<>();
        for (String s : collection) {
            // Replaces every literal occurrence before colouring, so the inserted value can carry
            // its own colour codes.
            s = s.replace(replace, to);
            local.add(color(s));
        }
        return local;
    }

}
