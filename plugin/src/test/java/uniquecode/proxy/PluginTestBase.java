package uniquecode.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.velocity.StandInProxy;

/**
 * Starts the plugin as the proxy does (Main found through velocity-plugin.json on the test class path),
 * on empty tables of the database that .ci/run creates, and reads what the players were shown.
 */
abstract class PluginTestBase {

    /**
     * Relative path, so it resolves against the working directory the tests run in.
     */
    static final Path DATA = Path.of("plugins", "limboauth");
    static final String HASLO1_HASH = "01f1cb72f08631bb247699037b43aaff462aeef0a1daa5acf2ab1a3bddeea5d1";
    static final String NOWE123_HASH = "ddca97fc73a026c9754a9209b4c6e55d388584e15aa8e15d367eff9386e43dbf";
    private static final PrintStream CONSOLE = System.out;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private int cursor;
    StandInProxy proxy;

    @BeforeEach
    void startPlugin() throws Exception {
        Files.createDirectories(DATA);
        // Removed so every start writes the default config again and edits made by one test do not
        // reach the next.
        Files.deleteIfExists(DATA.resolve("config.yml"));
        // Rewritten each time because a test replaces this file with another form of it.
        Files.writeString(DATA.resolve("database.yml"), "hostname: \"localhost\"\nport: \"3306\"\n"
                + "base: \"limboauth\"\nuser: \"limboauth\"\npassword: \"limboauth\"\n");
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            // Each test starts on empty tables. The plugin creates them again at start, so it
            // reports "Loaded 0 users".
            statement.executeUpdate("DROP TABLE IF EXISTS auth_user, auth_ips, auth_limits");
        }
        // Copies every byte to the buffer and still to the real console. The lock is needed
        // because the plugin prints from other threads while printed() reads the buffer.
        System.setOut(new PrintStream(new FilterOutputStream(CONSOLE) {
            @Override
            public void write(int b) throws IOException {
                synchronized (output) {
                    output.write(b);
                }
                super.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        // Runs after the redirect so that startup lines are captured too.
        start();
    }

    @AfterEach
    void stopPlugin() {
        proxy.stop();
        System.setOut(CONSOLE);
    }

    /**
     * Named servers limbo, lobby and tryb1, the ones the tests join and move players to.
     */
    void start() {
        proxy = new StandInProxy("limbo", "lobby", "tryb1");
        proxy.start(getClass().getClassLoader());
    }

    /**
     * Keeps the captured output and the cursor, so awaits go on after what was printed before the
     * restart.
     */
    void restart() {
        proxy.stop();
        start();
    }

    void send(String... lines) {
        for (String line : lines) {
            proxy.run(line);
        }
    }

    String printed() {
        synchronized (output) {
            return output.toString(StandardCharsets.UTF_8);
        }
    }

    /** Waits until the text is printed after the text awaited last. */
    void await(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        int at;
        // The search starts at the cursor, so an earlier print of the same text never satisfies a
        // later await. Awaits must follow the print order, and the same text awaited twice must be
        // printed twice.
        while ((at = printed().indexOf(text, cursor)) < 0) {
            if (System.currentTimeMillis() > end) {
                fail("not printed: " + text);
            }
            Thread.sleep(50);
        }
        // The next await searches only after this match.
        cursor = at + text.length();
    }

    /** Waits until the query's first value is the expected one: the plugin writes asynchronously. */
    static void awaitValue(String query, String expected) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        String value;
        // Objects.equals lets null (no row) be the expected value.
        while (!Objects.equals(value = value(query), expected)) {
            if (System.currentTimeMillis() > end) {
                // The values differ here, so this always fails and names the query.
                assertEquals(expected, value, query);
            }
            Thread.sleep(50);
        }
    }

    static String value(String query) throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(query)) {
            // Only the first column of the first row is read, and null is returned when there is
            // no row.
            return resultSet.next() ? resultSet.getString(1) : null;
        }
    }

    private static Connection connect() throws SQLException {
        // Same account as the database.yml written before each start.
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/limboauth", "limboauth", "limboauth");
    }

    /** A new account: the first join writes it and disconnects, the next one lands in the login queue. */
    void joinTwice(String name) throws Exception {
        send("join " + name);
        // The first join only writes the account and is then disconnected.
        await("[" + name + "] disconnected");
        Thread.sleep(100); // the account's connect cooldown is the TimeAPI tick of its creation
        send("join " + name);
        await("[" + name + "] -> limbo");
    }

    /** A new account registered with the password haslo1 and on the lobby. */
    void registered(String name) throws Exception {
        joinTwice(name);
        send(name + " /register haslo1 haslo1");
        await("[" + name + "] -> lobby");
    }
}
