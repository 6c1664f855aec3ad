/*
 * Loads config.yml from the plugin's data directory into a Configurate node tree and serves
 * messages and string lists from under the top-level config node. On first start the bundled
 * default is copied out. On later starts, keys that sit directly under config in the default but
 * not in the user's file are spliced in as text, so the user's comments, order and values survive,
 * and only then is the file parsed. reloadConfig re-parses the file without that merge. All line
 * handling treats indentation as leading spaces and a key as the text before the first colon.
 */
package uniquecode.proxy.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

import uniquecode.proxy.Main;

public class ConfigManager {

    private final Main main;
    private final Path configPath;
    /**
     * Parsed tree, replaced on each load; it stays null if the first load throws before
     * assignment.
     */
    private ConfigurationNode root;

    public ConfigManager(Main main) {
        this.main = main;
        this.configPath = main.getDataDirectory().resolve("config.yml");
        // Loading in the constructor means the getters can be used as soon as the manager exists.
        loadConfig();
    }

    /**
     * The order matters: create the folder, then create or update the file, then parse, so keys
     * merged in a moment ago are already in root.
     */
    private void loadConfig() {
        try {
            Files.createDirectories(configPath.getParent());

            if (!Files.exists(configPath)) {
                LogUtil.log("Tworzę domyślny config.yml...");

                try (InputStream is = getDefaultConfigStream()) {
                    if (is != null) {
                        Files.copy(is, configPath);
                    } else {
                        LogUtil.log("UWAGA: Nie znaleziono domyślnego config.yml!");
                    }
                }
            } else {
                // Only an existing file is merged; a freshly copied one already is the default.
                updateConfigPreservingFormat();
            }

            YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                    .path(configPath)
                    .build();

            root = loader.load();

        } catch (IOException e) {
            LogUtil.log("KRYTYCZNY BŁĄD podczas ładowania konfiguracji!");
            e.printStackTrace();
        }
    }

    /**
     * Re-reads the file as it is on disk, without merging defaults; on IOException the old tree
     * stays in use.
     */
    public void reloadConfig() {
        try {
            YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                    .path(configPath)
                    .build();

            root = loader.load();
            LogUtil.log("Konfiguracja przeladowana pomyslnie!");

        } catch (IOException e) {
            LogUtil.log("BŁĄD podczas przeladowywania konfiguracji!");
            e.printStackTrace();
        }
    }

    /**
     * Compares only first-level keys under config, so a missing child inside a key the user
     * already has is not detected. Example: default has prefix, lang, timeout and the user has
     * prefix, timeout; missing is {lang}.
     */
    private void updateConfigPreservingFormat() {
        try {
            List<String> defaultLines;
            try (InputStream is = getDefaultConfigStream()) {
                if (is == null) {
                    LogUtil.log("Nie można sprawdzić aktualizacji - brak domyślnego config.yml.");
                    return;
                }
                defaultLines = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))
                        .lines()
                        .collect(Collectors.toList());
            }

            List<String> userLines = Files.readAllLines(configPath, StandardCharsets.UTF_8);

            Set<String> existingKeys = getExistingConfigKeys(userLines);
            Set<String> defaultKeys = getExistingConfigKeys(defaultLines);

            Set<String> missingKeys = new HashSet<>(defaultKeys);
            // Set difference: keys the user added that the default lacks are kept and never
            // removed.
            missingKeys.removeAll(existingKeys);

            if (missingKeys.isEmpty()) {
                // With nothing missing the file is not rewritten, so its bytes stay untouched.
                return;
            }

            LogUtil.log("Wykryto brakujące opcje w config.yml: " + missingKeys);
            LogUtil.log("Aktualizuję plik...");

            List<String> updatedLines = mergeConfigLines(userLines, defaultLines, missingKeys);

            // Overwrites the whole file with the merged lines.
            Files.write(configPath, updatedLines, StandardCharsets.UTF_8);

            LogUtil.log("config.yml został zaktualizowany o " + missingKeys.size() + " nowych opcji.");

        } catch (IOException e) {
            LogUtil.log("Błąd podczas aktualizacji config.yml: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Collects keys at the first child depth under the config: line. Example: "config:" at indent
     * 0 and "  prefix: x" fix keyIndent at 2, giving key prefix. "    sub: y" at indent 4 is
     * ignored, and "other:" at indent 0 ends the scan.
     */
    private Set<String> getExistingConfigKeys(List<String> lines) {
        Set<String> keys = new HashSet<>();
        boolean inConfigSection = false;
        int baseIndent = -1;
        int keyIndent = -1;

        for (String line : lines) {
            String trimmed = line.trim();

            // The match ignores indentation, and a later matching line restarts the section with
            // its own base indent.
            if (trimmed.equals("config:") || trimmed.startsWith("config:")) {
                inConfigSection = true;
                baseIndent = getIndent(line);
                continue;
            }

            if (!inConfigSection) continue;

            int currentIndent = getIndent(line);

            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }

            // Any content line at or left of the config: line closes the section.
            if (currentIndent <= baseIndent && !trimmed.isEmpty()) {
                break;
            }

            // The first content line under config fixes the key depth; lines at other depths
            // belong to nested values.
            if (keyIndent == -1) keyIndent = currentIndent;

            int colonIndex = trimmed.indexOf(':');
            if (colonIndex > 0 && currentIndent == keyIndent) {
                String key = trimmed.substring(0, colonIndex).trim();
                keys.add(key);
            }
        }

        return keys;
    }

    /**
     * Copies user lines in order. After each key line inside config it inserts the missing keys
     * that the default places between this key and its next sibling. Keys not placed that way are
     * appended when the section closes, at config indent plus two. Example: for user prefix,
     * timeout and default prefix, lang, timeout, the lang block lands right after the prefix line.
     */
    private List<String> mergeConfigLines(List<String> userLines, List<String> defaultLines, Set<String> missingKeys) {
        List<String> result = new ArrayList<>();
        boolean inUserConfigSection = false;
        boolean inDefaultConfigSection = false;
        int userBaseIndent = -1;
        int defaultBaseIndent = -1;

        Set<String> addedKeys = new HashSet<>();

        for (int i = 0; i < userLines.size(); i++) {
            String userLine = userLines.get(i);
            String trimmed = userLine.trim();

            if (trimmed.equals("config:") || trimmed.startsWith("config:")) {
                inUserConfigSection = true;
                userBaseIndent = getIndent(userLine);
                result.add(userLine);
                continue;
            }

            if (inUserConfigSection) {
                int currentIndent = getIndent(userLine);

                // When the section closes, the leftovers go in before the closing line, which is
                // then still written below them.
                if (currentIndent <= userBaseIndent && !trimmed.isEmpty() && !trimmed.startsWith("#")) {
                    addRemainingMissingKeys(result, defaultLines, missingKeys, addedKeys, userBaseIndent + 2);
                    inUserConfigSection = false;
                }

                if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                    int colonIndex = trimmed.indexOf(':');
                    if (colonIndex > 0) {
                        String currentKey = trimmed.substring(0, colonIndex).trim();

                        result.add(userLine);

                        // A null here means this is the last sibling, so its gap is filled by the
                        // leftover appends instead.
                        String nextKey = findNextKey(userLines, i + 1, currentIndent);
                        if (nextKey != null) {
                            addMissingKeysBetween(result, defaultLines, currentKey, nextKey, missingKeys, addedKeys, currentIndent);
                        }

                        continue;
                    }
                }
            }

            result.add(userLine);
        }

        // Covers a config section that runs to the end of the file; whatever is still unplaced is
        // appended at indent 2.
        if (!addedKeys.equals(missingKeys)) {
            addRemainingMissingKeys(result, defaultLines, missingKeys, addedKeys, 2);
        }

        return result;
    }

    /**
     * Returns the key of the next content line at exactly targetIndent. Deeper lines are skipped,
     * and a shallower line or the end of the file gives null. Blank and comment lines never stop
     * the search.
     */
    private String findNextKey(List<String> lines, int startIndex, int targetIndent) {
        for (int i = startIndex; i < lines.size(); i++) {
            String line = lines.get(i);
            String trimmed = line.trim();

            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }

            int indent = getIndent(line);

            if (indent == targetIndent) {
                int colonIndex = trimmed.indexOf(':');
                if (colonIndex > 0) {
                    return trimmed.substring(0, colonIndex).trim();
                }
            } else if (indent < targetIndent) {
                return null;
            }
        }
        return null;
    }

    /**
     * Finds keys by name anywhere in the default, not by depth. Once currentKey is seen, every
     * missing key met before nextKey is copied in, with its first line set to indent and nested
     * lines keeping their offset. Example: "  lang: pl" at keyIndent 2 with indent 4 becomes "
     * lang: pl", and its child at 4 moves to 6.
     */
    private void addMissingKeysBetween(List<String> result, List<String> defaultLines,
                                       String currentKey, String nextKey,
                                       Set<String> missingKeys, Set<String> addedKeys,
                                       int indent) {
        boolean foundCurrent = false;
        List<String> toAdd = new ArrayList<>();

        for (String defaultLine : defaultLines) {
            String trimmed = defaultLine.trim();

            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                if (foundCurrent) toAdd.add(defaultLine);
                continue;
            }

            int colonIndex = trimmed.indexOf(':');
            if (colonIndex <= 0) continue;

            String key = trimmed.substring(0, colonIndex).trim();

            if (key.equals(currentKey)) {
                foundCurrent = true;
                continue;
            }

            if (key.equals(nextKey)) {
                break;
            }

            if (foundCurrent && missingKeys.contains(key) && !addedKeys.contains(key)) {
                List<String> keySection = extractKeySection(defaultLines, key);
                int keyIndent = getIndent(keySection.get(0));
                for (String line : keySection) {
                    // Math.max keeps the repeat count from going negative, which String.repeat
                    // would reject.
                    result.add(" ".repeat(Math.max(0, indent + getIndent(line) - keyIndent)) + line.trim());
                }
                // Recording the key stops a later call, or the final append, from inserting it
                // twice.
                addedKeys.add(key);
                LogUtil.log("  + Dodano brakujące rzeczy: " + key);
            }
        }
    }

    /**
     * Takes the first line whose trimmed text starts with the key plus a colon, then every
     * following line until a content line at or left of it. Blank and comment lines inside are
     * included. The result is empty when the key is not found.
     */
    private List<String> extractKeySection(List<String> defaultLines, String targetKey) {
        List<String> section = new ArrayList<>();
        boolean foundKey = false;
        int keyIndent = -1;

        for (String line : defaultLines) {
            String trimmed = line.trim();

            if (!foundKey) {
                // The colon in the prefix keeps lang from matching language.
                if (trimmed.startsWith(targetKey + ":")) {
                    foundKey = true;
                    keyIndent = getIndent(line);
                    section.add(line);
                }
                continue;
            }

            int indent = getIndent(line);

            if (!trimmed.isEmpty() && !trimmed.startsWith("#") && indent <= keyIndent) {
                break;
            }

            section.add(line);
        }

        return section;
    }

    private void addRemainingMissingKeys(List<String> result, List<String> defaultLines,
                                         Set<String> missingKeys, Set<String> addedKeys, int indent) {
        // Iterates a HashSet, so appended keys come in no fixed order.
        for (String key : missingKeys) {
            if (!addedKeys.contains(key)) {
                List<String> keySection = extractKeySection(defaultLines, key);
                // A key not found in the default is skipped and left out of addedKeys.
                if (!keySection.isEmpty()) {
                    result.add("");
                    int keyIndent = getIndent(keySection.get(0));
                    for (String line : keySection) {
                        result.add(" ".repeat(Math.max(0, indent + getIndent(line) - keyIndent)) + line.trim());
                    }
                    addedKeys.add(key);
                    LogUtil.log("  + Dodano brakujace rzeczy: " + key);
                }
            }
        }
    }

    /**
     * Counts leading spaces only, so a tab ends the count; "  a" gives 2.
     */
    private int getIndent(String line) {
        int indent = 0;
        while (indent < line.length() && line.charAt(indent) == ' ') {
            indent++;
        }
        return indent;
    }

    /**
     * Reads the config.yml bundled with the plugin through the main class's class loader; null
     * when the resource is missing.
     */
    private InputStream getDefaultConfigStream() {
        return main.getClass().getClassLoader().getResourceAsStream("config.yml");
    }

    public String getMessage(String path) {
        // The path is one child name under config, not split on dots. A missing value yields the
        // fallback text with the path appended.
        return root.node("config", path).getString("&cBrak wiadomości: " + path);
    }

    public ConfigurationNode getRoot() {
        return root;
    }

    /**
     * Takes the list children under config.path; a missing or non-list node gives an empty list,
     * and entries with no string value are dropped.
     */
    public List<String> getStringList(String path) {
        return root.node("config", path)
                .childrenList()
                .stream()
                .map(ConfigurationNode::getString)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public String getMessage(String path, String placeholder, String value) {
        // Replaces every literal occurrence of the placeholder in the message.
        return getMessage(path).replace(placeholder, value);
    }

    public String getMessage(String path, String placeholder1, String value1,
                             String placeholder2, String value2) {
        // Replacements run in order, so value1 text that contains placeholder2 is replaced as
        // well.
        return getMessage(path)
                .replace(placeholder1, value1)
                .replace(placeholder2, value2);
    }
}
