package uniquecode.proxy.essential.structure.ip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import uniquecode.proxy.Main;
import uniquecode.proxy.database.structure.Database;
import uniquecode.proxy.util.LogUtil;

/**
 * Manages IP tracking and account limits.
 */
public class IPManager {

    private final Main main;
    private final Database database;

    // Cache: account name -> max accounts allowed (-1 = use default)
    private final Map<String, Integer> limitCache;
    // Cache: IP -> Set of account names registered on that IP
    private final Map<String, Set<String>> ipToAccountsCache;
    // Cache: account name -> IP
    private final Map<String, String> accountToIPCache;
    // Cache: account name:IP -> last seen timestamp
    private final Map<String, Long> lastSeenCache;

    public IPManager(Main main) {
        this.main = main;
        this.database = Database.INSTANCE;
        this.limitCache = new ConcurrentHashMap<>();
        this.ipToAccountsCache = new ConcurrentHashMap<>();
        this.accountToIPCache = new ConcurrentHashMap<>();
        this.lastSeenCache = new ConcurrentHashMap<>();

        // Load all data on startup
        loadAllLimits();
        loadAllIPs();
    }

    /**
     * Load all account limits from database
     */
    public void loadAllLimits() {
        // Names are lowercased on load to match the lowercased keys every lookup here uses.
        database.selectQuery("SELECT * FROM auth_limits", rs -> {
            while (rs.next()) {
                String name = rs.getString("name").toLowerCase();
                int limit = rs.getInt("account_limit");
                limitCache.put(name, limit);
            }
            LogUtil.log("Loaded " + limitCache.size() + " account limits");
        });
    }

    /**
     * Load all IP mappings from database
     */
    public void loadAllIPs() {
        database.selectQuery("SELECT name, ip, last_seen FROM auth_ips", rs -> {
            int count = 0;
            while (rs.next()) {
                String name = rs.getString("name").toLowerCase();
                String ip = rs.getString("ip");
                long lastSeen = rs.getLong("last_seen");

                accountToIPCache.put(name, ip);
                lastSeenCache.put(name + ":" + ip, lastSeen);

                // Add to IP -> Accounts map
                Set<String> accounts = ipToAccountsCache.computeIfAbsent(ip, k -> ConcurrentHashMap.newKeySet());
                accounts.add(name);
                count++;
            }
            LogUtil.log("Loaded " + count + " IP mappings");
        });
    }

    /**
     * Add or update an account's IP address
     */
    public void addIPMapping(String name, String ip) {
        // Lowercased so that "Steve" and "steve" share one mapping.
        name = name.toLowerCase();
        String oldIP = accountToIPCache.get(name);

        // For the same IP only last_seen is refreshed, and no account set changes.
        if (oldIP != null && oldIP.equals(ip)) {
            // Just update last_seen
            updateLastSeen(name, ip);
            return;
        }

        // Remove from old IP's account set
        if (oldIP != null) {
            Set<String> oldAccounts = ipToAccountsCache.get(oldIP);
            if (oldAccounts != null) {
                oldAccounts.remove(name);
            }
            // Caches change at once while database writes run asynchronously, so reads here can
            // see the new IP before the database does.
            database.runAsync("DELETE FROM auth_ips WHERE name = '" + escapeLiteral(name) + "' AND ip = '"
                    + escapeLiteral(oldIP) + "'");
        }

        // Add to new IP
        accountToIPCache.put(name, ip);
        Set<String> accounts = ipToAccountsCache.computeIfAbsent(ip, k -> ConcurrentHashMap.newKeySet());
        accounts.add(name);

        // The same timestamp goes to both the cache and the row.
        long now = System.currentTimeMillis();
        lastSeenCache.put(name + ":" + ip, now);

        // Save to database
        database.runAsync("INSERT INTO auth_ips (name, ip, last_seen) VALUES ('" + escapeLiteral(name) + "', '"
                + escapeLiteral(ip) + "', " + now + ") ON DUPLICATE KEY UPDATE last_seen = " + now);
    }

    /**
     * Update last seen time for an account/IP combo
     */
    private void updateLastSeen(String name, String ip) {
        long now = System.currentTimeMillis();
        lastSeenCache.put(name + ":" + ip, now);
        database.runAsync("UPDATE auth_ips SET last_seen = " + now + " WHERE name = '" + escapeLiteral(name)
                + "' AND ip = '" + escapeLiteral(ip) + "'");
    }

    /**
     * Escape a value for use inside a quoted SQL string literal
     */
    private static String escapeLiteral(String value) {
        // Doubles backslashes and single quotes, so O'Neil becomes O''Neil.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Get the number of accounts registered on an IP
     */
    public int getAccountCountOnIP(String ip) {
        // An IP with no recorded accounts counts as 0.
        Set<String> accounts = ipToAccountsCache.get(ip);
        return accounts == null ? 0 : accounts.size();
    }

    /**
     * Get list of accounts on an IP
     */
    public List<String> getAccountsOnIP(String ip) {
        Set<String> accounts = ipToAccountsCache.get(ip);
        if (accounts == null) {
            return Collections.emptyList();
        }
        // Returns a sorted copy, so callers cannot change the cached set through it.
        List<String> result = new ArrayList<>(accounts);
        Collections.sort(result);
        return result;
    }

    /**
     * Get IP address for an account
     */
    public String getIP(String name) {
        return accountToIPCache.get(name.toLowerCase());
    }

    /**
     * Get the account limit for an account
     */
    public int getLimit(String name) {
        // First check specific account limit
        Integer limit = limitCache.get(name.toLowerCase());
        // A stored -1, or no entry, falls back to "max-account-per-ip" from config, and to 3 when
        // that is not a number.
        if (limit != null && limit != -1) {
            return limit;
        }

        // Fall back to default from config
        String defaultLimitStr = main.getConfigManager().getMessage("max-account-per-ip");
        try {
            return Integer.parseInt(defaultLimitStr);
        } catch (NumberFormatException e) {
            return 3; // Default fallback
        }
    }

    /**
     * Set the account limit for a specific account
     */
    public void setLimit(String name, int limit) {
        name = name.toLowerCase();
        limitCache.put(name, limit);

        String finalName = name;
        // The cache is updated at once. Once the query returns, the row is updated if it exists
        // and inserted otherwise.
        database.selectQuery("SELECT * FROM auth_limits WHERE name = '" + escapeLiteral(name) + "'", rs -> {
            if (rs.next()) {
                database.update("auth_limits", "account_limit", String.valueOf(limit), "name", finalName);
            } else {
                database.runAsync("INSERT INTO auth_limits (name, account_limit) VALUES ('" + escapeLiteral(finalName)
                        + "', " + limit + ")");
            }
        });
    }

    /**
     * Remove limit for an account (use default)
     */
    public void removeLimit(String name) {
        name = name.toLowerCase();
        limitCache.remove(name);
        database.runAsync("DELETE FROM auth_limits WHERE name = '" + escapeLiteral(name) + "'");
    }

    /**
     * Check if account can be created on this IP
     */
    public boolean canCreateAccount(String ip, String name) {
        int currentCount = getAccountCountOnIP(ip);
        int limit = getLimit(name);

        // A limit of 0 or less refuses everyone, including names already mapped to this IP.
        if (limit <= 0) {
            return false; // Account creation disabled
        }

        // At or over the limit, only a name already mapped to this same IP is allowed. With a
        // limit of 3 and three accounts, a fourth name is refused, but one of the three is
        // accepted.
        if (currentCount >= limit) {
            // Check if this is a returning user (already has account on this IP)
            String existingIP = getIP(name);
            if (existingIP != null && existingIP.equals(ip)) {
                return true; // Returning user is allowed
            }
            return false;
        }

        return true;
    }

    /**
     * Clear all caches
     */
    public void clearCache() {
        // Clears memory only. Database rows stay, and loadAllLimits and loadAllIPs can refill the
        // caches.
        limitCache.clear();
        ipToAccountsCache.clear();
        accountToIPCache.clear();
        lastSeenCache.clear();
    }
}
