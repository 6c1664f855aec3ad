/*
 * Owns a HikariCP MySQL pool and a cached thread pool for background writes. The constructor
 * builds the pool from a DatabaseConfiguration, then runs CREATE TABLE IF NOT EXISTS for three
 * auth tables on the calling thread. Inserts and updates built by runAsync and update run on the
 * executor with their values bound as parameters. executeUpdate(String) and selectQuery run raw
 * SQL on the caller's thread. Each operation borrows a connection and returns it through
 * try-with-resources, and shutdown closes the pool and the executor.
 */
package uniquecode.proxy.database.structure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uniquecode.libs.hikari.HikariConfig;
import uniquecode.libs.hikari.HikariDataSource;
import uniquecode.proxy.Main;
import uniquecode.proxy.util.LogUtil;

public class Database {

    public static Database INSTANCE;
    private final Main main;
    private final DatabaseConfiguration databaseConfiguration;
    private HikariDataSource dataSource;
    private final ExecutorService executorService;

    public Database(Main main, DatabaseConfiguration databaseConfiguration) {
        this.main = main;
        this.databaseConfiguration = databaseConfiguration;
        // The instance is published before the pool is built, so it is set even if initHikari
        // fails.
        INSTANCE = this;
        // The cached pool starts threads on demand, but at most 10 connections exist at once, so
        // surplus tasks wait inside getConnection.
        executorService = Executors.newCachedThreadPool();
        initHikari();
        generateBase();
    }

    private void initHikari() {
        try {
            HikariConfig config = new HikariConfig();

            config.setJdbcUrl("jdbc:mysql://" + databaseConfiguration.getHostname() + ":" + databaseConfiguration.getPort() + "/" + databaseConfiguration.getBase() + "?useUnicode=" + databaseConfiguration.getUseUnicode() + "&characterEncoding=" + databaseConfiguration.getCharacterEncoding() + "&useSSL=" + databaseConfiguration.getUseSSL() + "&autoReconnect=" +  databaseConfiguration.getAutoReconnect());
            config.setUsername(databaseConfiguration.getUser());
            config.setPassword(databaseConfiguration.getPassword());

            // The pool holds 2 to 10 connections; idle ones above the minimum are retired after 60
            // s, and every connection is replaced after 30 minutes.
            config.setMaximumPoolSize(10);
            config.setMinimumIdle(2);
            config.setIdleTimeout(60000);
            config.setMaxLifetime(1800000);
            config.setPoolName("hikari-kauth");
            // The driver is loaded by this package-prefixed class name, so it must be on the
            // plugin classpath under that name.
            config.setDriverClassName("uniquecode.libs.mysql.cj.jdbc.Driver");

            this.dataSource = new HikariDataSource(config);
        } catch (Exception e) {
            LogUtil.log("Failed to initialize HikariCP:");
            e.printStackTrace();
        }
    }

    /**
     * Each statement catches and logs its own failure, so one failing table does not stop the
     * others. auth_ips allows one row per name and IP pair.
     */
    private void generateBase() {
        executeUpdate("CREATE TABLE IF NOT EXISTS `auth_user` (" +
                "`id` int(11) NOT NULL PRIMARY KEY AUTO_INCREMENT," +
                "`name` varchar(32) NOT NULL," +
                "`premiumStatus` text NOT NULL," +
                "`password` text NOT NULL" +
                ");");

        executeUpdate("CREATE TABLE IF NOT EXISTS `auth_ips` (" +
                "`id` int(11) NOT NULL PRIMARY KEY AUTO_INCREMENT," +
                "`name` varchar(32) NOT NULL," +
                "`ip` varchar(45) NOT NULL," +
                "`last_seen` bigint(20) NOT NULL," +
                "UNIQUE KEY `unique_name_ip` (`name`, `ip`)" +
                ");");

        executeUpdate("CREATE TABLE IF NOT EXISTS `auth_limits` (" +
                "`name` varchar(32) NOT NULL PRIMARY KEY," +
                "`account_limit` int(11) NOT NULL DEFAULT -1" +
                ");");
    }

    /**
     * Callers must close the returned connection so it goes back to the pool.
     */
    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    public void runAsync(String query) {
        executorService.submit(() -> executeUpdate(query));
    }

    /**
     * Column order follows map iteration; for example {name=x, ip=y} gives INSERT INTO `t`
     * (`name`, `ip`) VALUES (?, ?) with params [x, y]. Table and column names are spliced in
     * backticks, and only the values are bound.
     */
    public void runAsync(String table, Map<String, String> values) {
        StringBuilder columns = new StringBuilder();
        StringBuilder valuesString = new StringBuilder();
        List<String> params = new ArrayList<>();

        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (columns.length() > 0) {
                columns.append(", ");
                valuesString.append(", ");
            }

            columns.append("`").append(entry.getKey()).append("`");
            valuesString.append("?");
            // String.valueOf turns a null value into the text "null", not SQL NULL.
            params.add(String.valueOf(entry.getValue()));
        }

        String query = "INSERT INTO `" + table + "` (" + columns + ") VALUES (" + valuesString + ");";
        executorService.submit(() -> executeUpdate(query, params));
    }

    /**
     * Sets one column on every row where whereColumn equals whereValue; both values are bound,
     * while the identifiers are spliced in.
     */
    public void update(String table, String setColumn, String setValue, String whereColumn, String whereValue) {
        String query = "UPDATE `" + table + "` SET `" + setColumn + "` = ? WHERE `" + whereColumn + "` = ?;";
        List<String> params = Arrays.asList(String.valueOf(setValue), String.valueOf(whereValue));
        executorService.submit(() -> executeUpdate(query, params));
    }

    /**
     * Errors are logged and swallowed, so callers cannot tell whether the statement succeeded.
     */
    public void executeUpdate(String query) {
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(query);
        } catch (SQLException e) {
            LogUtil.log("MySQL error in executeUpdate:");
            e.printStackTrace();
        }
    }

    // Values are bound as parameters instead of being spliced into the SQL text.
    private void executeUpdate(String query, List<String> params) {
        try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement(query)) {
            // JDBC parameter indexes start at 1, hence i + 1.
            for (int i = 0; i < params.size(); i++) {
                stmt.setString(i + 1, params.get(i));
            }
            stmt.executeUpdate();
        } catch (SQLException e) {
            LogUtil.log("MySQL error in executeUpdate:");
            e.printStackTrace();
        }
    }

    /**
     * The consumer runs synchronously while the connection is open and must read all it needs
     * before returning, since the connection, statement and ResultSet all close afterward.
     */
    public void selectQuery(String query, ResultSetConsumer consumer) {
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            consumer.accept(rs);
        } catch (SQLException e) {
            LogUtil.log("MySQL error in selectQuery:");
            e.printStackTrace();
        }
    }

    public void shutdown() {
        if (dataSource != null) {
            dataSource.close();
        }
        // The executor stops taking new tasks, but tasks already submitted still run.
        executorService.shutdown();
    }

    /**
     * Like a Consumer but allowed to throw SQLException, which selectQuery catches and logs.
     */
    @FunctionalInterface
    public interface ResultSetConsumer {
        void accept(ResultSet resultSet) throws SQLException;
    }
}
