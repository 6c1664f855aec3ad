/*
 * Sets up the MySQL layer during the plugin lifecycle. onEnable makes sure the plugins/limboauth
 * folder exists, then loads database.yml there, creating it if absent. It then builds the
 * Database, which connects and creates its tables during construction. A failure in the folder or
 * config step is logged and ends enable early, and getDatabase then returns null. onDisable shuts
 * the database down through the static Database.INSTANCE rather than the stored field.
 */
package uniquecode.proxy.database;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import uniquecode.proxy.InitializerClass;
import uniquecode.proxy.Main;
import uniquecode.proxy.database.structure.Database;
import uniquecode.proxy.database.structure.DatabaseConfiguration;
import uniquecode.proxy.util.LogUtil;

public class DatabasePlugin implements InitializerClass {
    public static DatabasePlugin INSTANCE;
    private final Main main;
    private Database database;

    public DatabasePlugin(Main main) {
        this.main = main;
        // The static instance is published at construction, before onEnable has created any
        // database.
        INSTANCE = this;
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onDisable() {
        Database.INSTANCE.shutdown();
    }

    public Database getDatabase() {
        return database;
    }

    @Override
    public void onEnable() {
        // This path is relative to the process working directory, not to any plugin data folder.
        Path pluginDir = Paths.get("plugins", "limboauth");
        Path configFilePath = pluginDir.resolve("database.yml");

        if (!Files.exists(pluginDir)) {
            try {
                Files.createDirectories(pluginDir);
            } catch (IOException e) {
                LogUtil.log("Failed to create plugin directory:");
                e.printStackTrace();
                return;
            }
        }

        DatabaseConfiguration databaseConfiguration;

        try {
            databaseConfiguration = new DatabaseConfiguration(configFilePath);
        } catch (Exception e) {
            LogUtil.log("Failed to load database configuration:");
            e.printStackTrace();
            return;
        }

        this.database = new Database(this.main, databaseConfiguration);


    }
}
