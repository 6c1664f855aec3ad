/*
 * Checks startup and configuration. The first start writes config.yml, creates the three tables
 * and registers the commands. After a stop the database is unusable until a new start with a
 * rewritten database.yml. A restart puts deleted config keys back while keeping changed values.
 */
package uniquecode.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import uniquecode.proxy.database.structure.Database;

class StartTest extends PluginTestBase {

    @Test
    void startWritesFilesCreatesTablesAndRegistersCommands() throws Exception {
        // There are zero users because startPlugin dropped the tables before starting.
        await("[AUTH] Loaded 0 users");
        assertTrue(Files.readString(DATA.resolve("config.yml")).contains("max-account-per-ip: 3"));
        assertEquals("3", value("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'limboauth'"
                + " AND table_name IN ('auth_user', 'auth_ips', 'auth_limits')"));

        // Six of the seven commands are player-only, and /auth prints its usage. Each await moves
        // the cursor past the last match, so the loop needs six separate replies.
        send("/login", "/l", "/register", "/reg", "/premium", "/changepassword", "/auth");
        for (int i = 0; i < 6; i++) {
            await("[console] chat: Ta komenda jest tylko dla graczy!");
        }
        await("[console] chat: /auth premium <nick> <info/on/off>");
        assertFalse(printed().contains("unknown command"));

        proxy.stop();
        // Stopping must leave the plugin's database unusable until the next start.
        assertThrows(SQLException.class, () -> Database.INSTANCE.getConnection());
        // Start must also cope with the port written as a number and with an extra useSSL key.
        Files.writeString(DATA.resolve("database.yml"), "hostname: \"localhost\"\nport: 3306\nbase: \"limboauth\"\n"
                + "user: \"limboauth\"\npassword: \"limboauth\"\nuseSSL: false\n");
        start();
        await("[AUTH] Loaded 0 users");
    }

    @Test
    void configUpdatePutsBackDeletedKeysAndKeepsValues() throws Exception {
        Path config = DATA.resolve("config.yml");
        // Drops two message lines and the queue-on-kick block, and changes lobby-server to hub,
        // before the restart rewrites the file.
        Files.writeString(config, Files.readString(config)
                .replaceFirst("(?m)^  login-message:.*\n", "")
                .replaceFirst("(?m)^  register-title:.*\n", "")
                .replace("  queue-on-kick:\n    servers:\n      - \"tryb\"\n", "")
                .replace("lobby-server: \"lobby\"", "lobby-server: \"hub\""));

        restart();

        String updated = Files.readString(config);
        assertTrue(updated.contains("login-message: \"&7Zaloguj sie: &e/login <haslo>\""));
        assertTrue(updated.contains("register-title: \"&6Rejestracja\""));
        assertTrue(updated.contains("lobby-server: \"hub\""));
        assertTrue(updated.contains("\n  queue-on-kick:\n    servers:\n      - \"tryb\"\n"));
        // One occurrence of servers: splits the text into two parts, so this proves the restored
        // block was not duplicated.
        assertEquals(1, updated.split("servers:").length - 1);
    }
}
