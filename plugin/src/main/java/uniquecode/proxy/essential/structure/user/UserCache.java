/*
 * Keeps User objects in a concurrent map keyed by lower-cased name, which makes lookups
 * case-insensitive. onEnable fills the map once from the auth_user table, and create adds new
 * names later. The cache also holds an IPManager that is set from outside.
 */
package uniquecode.proxy.essential.structure.user;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import uniquecode.proxy.Main;
import uniquecode.proxy.api.TimeAPI;
import uniquecode.proxy.database.structure.Database;
import uniquecode.proxy.essential.structure.ip.IPManager;
import uniquecode.proxy.util.LogUtil;

public class UserCache {

    private final Main main;
    private final TimeAPI timeAPI;
    /**
     * Keys are always lower-cased names, so "Steve" and "steve" share one entry.
     */
    private final Map<String, User> userMap;
    private IPManager ipManager;

    public UserCache(Main main) {
        this.main = main;
        this.timeAPI = main.getTimeAPI();
        this.userMap = new ConcurrentHashMap<>();
    }

    public User getUser(String name) {
        // The name must not be null, since it is lower-cased before the lookup.
        return userMap.get(name.toLowerCase());
    }

    /**
     * Always builds a new User, which inserts a table row, and replaces any cached entry for that
     * name. createIfNotExists calls this only on a cache miss.
     */
    public User create(String name) {
        User user = new User(main, name, timeAPI);
        userMap.put(name.toLowerCase(), user);
        return user;
    }


    public User createIfNotExists(String name) {
        User user = getUser(name);
        if (user == null) {
            user = create(name);
        }
        return user;
    }


    /**
     * Without an initialized Database the cache stays empty, and only a log line is written.
     */
    public void onEnable() {
        Database database = Database.INSTANCE;
        if (database == null) {
            LogUtil.log("Database is not initialized!");
            return;
        }
        // Each row becomes a User. A row that fails to read is printed and skipped, and the logged
        // count includes only rows that loaded. Loaded users overwrite cached entries with the
        // same lower-cased name.
        database.selectQuery("SELECT * FROM auth_user", resultSet -> {
            int loadedUsers = 0;
            while (resultSet.next()) {
                try {
                    User user = new User(main, database, resultSet);
                    userMap.put(user.getName().toLowerCase(), user);
                    loadedUsers++;
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            LogUtil.log("Loaded " + loadedUsers + " users");
        });
    }

    public void setIpManager(IPManager ipManager) {
        this.ipManager = ipManager;
    }

    public IPManager getIpManager() {
        return ipManager;
    }
}
