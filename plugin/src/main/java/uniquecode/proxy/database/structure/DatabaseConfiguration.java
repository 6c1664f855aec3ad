/*
 * Reads MySQL connection settings from a YAML file, first writing a file of defaults when none
 * exists at the given path. The constructor does both steps eagerly, so an instance is loaded
 * before any getter is called. A missing key falls back to its default, while a key present with
 * an empty YAML value yields null. Any read or parse problem, including an empty file, is rethrown
 * as a RuntimeException.
 */
package uniquecode.proxy.database.structure;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public final class DatabaseConfiguration {


    /**
     * All settings stay strings and are spliced into the JDBC URL unchanged.
     */
    private String characterEncoding;
    private String useSSL;
    private String useUnicode;
    private String base;
    private String hostname;
    private String port;
    private String autoReconnect;
    private String password;
    private String user;


    private static final String DEFAULT_CHARACTER_ENCODING = "UTF-8";
    private static final String DEFAULT_USE_SSL = "false";
    private static final String DEFAULT_USE_UNICODE = "true";
    private static final String DEFAULT_BASE = "database";
    private static final String DEFAULT_HOSTNAME = "localhost";
    private static final String DEFAULT_PORT = "3306";
    private static final String DEFAULT_AUTO_RECONNECT = "true";
    private static final String DEFAULT_PASSWORD = "";
    private static final String DEFAULT_USER = "root";


    private final Path configFilePath;
    private final Yaml yaml;

    public DatabaseConfiguration(Path configFilePath) {
        this.configFilePath = configFilePath;

        // Block style with a 2-space indent writes the default file as one key per line.
        DumperOptions options = new DumperOptions();
        options.setIndent(2);
        options.setPrettyFlow(true);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        this.yaml = new Yaml(options);

        // An existing file is never overwritten; only a missing one triggers writing defaults.
        if (!Files.exists(configFilePath)) {
            createDefaultConfiguration();
        }

        loadConfiguration();
    }

    private void loadConfiguration() {
        try (BufferedReader reader = Files.newBufferedReader(this.configFilePath)) {
            // An empty file loads as null, hence the explicit check. A top level that is not a
            // mapping fails the cast with a ClassCastException, which the catch below wraps.
            Map<String, Object> config = yaml.load(reader);
            if (config == null) {
                throw new YAMLException("database.yml is empty!");
            }

            // Objects.toString turns parsed YAML scalars into text; for example, port: 3306 parses
            // as an Integer and becomes "3306". A present key with a null value gives null, since
            // the fallback argument is null.
            this.characterEncoding = Objects.toString(config.getOrDefault("characterEncoding", DEFAULT_CHARACTER_ENCODING), null);
            this.useSSL = Objects.toString(config.getOrDefault("useSSL", DEFAULT_USE_SSL), null);
            this.useUnicode = Objects.toString(config.getOrDefault("useUnicode", DEFAULT_USE_UNICODE), null);
            this.base = Objects.toString(config.getOrDefault("base", DEFAULT_BASE), null);
            this.hostname = Objects.toString(config.getOrDefault("hostname", DEFAULT_HOSTNAME), null);
            this.port = Objects.toString(config.getOrDefault("port", DEFAULT_PORT), null);
            this.autoReconnect = Objects.toString(config.getOrDefault("autoReconnect", DEFAULT_AUTO_RECONNECT), null);
            this.password = Objects.toString(config.getOrDefault("password", DEFAULT_PASSWORD), null);
            this.user = Objects.toString(config.getOrDefault("user", DEFAULT_USER), null);

        } catch (Exception e) {
            // Wrapping in RuntimeException needs no throws clause; DatabasePlugin catches it and
            // aborts enable.
            throw new RuntimeException("Failed to load database configuration", e);
        }
    }

    private void createDefaultConfiguration() {
        // HashMap order is unspecified, so key order in the written file may vary.
        Map<String, Object> defaultConfig = new HashMap<>();
        defaultConfig.put("hostname", DEFAULT_HOSTNAME);
        defaultConfig.put("port", DEFAULT_PORT);
        defaultConfig.put("base", DEFAULT_BASE);
        defaultConfig.put("user", DEFAULT_USER);
        defaultConfig.put("password", DEFAULT_PASSWORD);
        defaultConfig.put("useSSL", DEFAULT_USE_SSL);
        defaultConfig.put("autoReconnect", DEFAULT_AUTO_RECONNECT);
        defaultConfig.put("useUnicode", DEFAULT_USE_UNICODE);
        defaultConfig.put("characterEncoding", DEFAULT_CHARACTER_ENCODING);

        // newBufferedWriter creates the file, but its parent folder must already exist.
        try (BufferedWriter writer = Files.newBufferedWriter(this.configFilePath)) {
            yaml.dump(defaultConfig, writer);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create default database configuration", e);
        }
    }


    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public String getUseSSL() {
        return useSSL;
    }

    public String getUseUnicode() {
        return useUnicode;
    }

    public String getBase() {
        return base;
    }

    public String getHostname() {
        return hostname;
    }

    public String getPort() {
        return port;
    }

    public String getAutoReconnect() {
        return autoReconnect;
    }

    public String getPassword() {
        return password;
    }

    public String getUser() {
        return user;
    }

}
