/*
 * Holds one account in memory: its name, premium flag, password hash, login and connect cooldowns,
 * and its own Password attempt tracker. Premium and password changes are also written to the
 * auth_user table through asynchronous SQL. One constructor creates a new account and inserts its
 * row; the other rebuilds an account from a loaded row. The text "none" stands for no password,
 * both in the table and when loading.
 */
package uniquecode.proxy.essential.structure.user;

import java.sql.ResultSet;
import java.sql.SQLException;

import uniquecode.proxy.Main;
import uniquecode.proxy.api.TimeAPI;
import uniquecode.proxy.database.structure.Database;
import uniquecode.proxy.essential.structure.password.Password;
import uniquecode.proxy.util.HashUtil;

public class User {
    private Database databaseConnect;
    private String name;
    private TimeAPI timeAPI;
    private Long login_cooldown;
    private Long connect_cooldown;
    private Boolean premiumStatus;
    private String password;
    /**
     * Created with this in both constructors, so wrong attempts are counted separately for each
     * user.
     */
    private final Password passwordObject;
    private Long loginTime;

    public User(Main main, String name, TimeAPI timeAPI) {
        this.name = name;
        this.databaseConnect = Database.INSTANCE;
        this.timeAPI = timeAPI;
        // Both cooldowns start at construction time. Because canLogin and canConnect compare
        // strictly, each turns true once the clock moves past that millisecond.
        this.login_cooldown = timeAPI.getTime();
        this.connect_cooldown = timeAPI.getTime();
        this.premiumStatus = main.getPremiumUtil().hasPaid(name);
        this.password = null;
        this.passwordObject = new Password(main, this);
        this.loginTime = timeAPI.getTime();

        // The new row stores password 'none', and the premium Boolean is written as its text form,
        // "true" or "false". The name goes through escapeSql.
        databaseConnect.runAsync("INSERT INTO `auth_user` (`name`, `premiumStatus`, `password`) VALUES ('"+escapeSql(this.name)+"', '"+premiumStatus+"', 'none');");
    }

    public User(Main main, Database databaseConnect, ResultSet resultSet) throws SQLException {
        this.name = resultSet.getString("name");
        this.databaseConnect = databaseConnect;
        this.timeAPI = main.getTimeAPI();
        this.login_cooldown = timeAPI.getTime();
        this.connect_cooldown = timeAPI.getTime();

        this.premiumStatus = resultSet.getBoolean("premiumStatus");
        String password = resultSet.getString("password");
        // "none" maps back to null, so getPassword returns null for an unregistered account.
        this.password = password.equals("none") ? null : password;
        this.passwordObject = new Password(main, this);
        this.loginTime = timeAPI.getTime();
    }

    // Escapes a value for use inside a single-quoted SQL literal.
    private static String escapeSql(String value) {
        if (value == null) return null;
        // Example: O'Neil becomes O''Neil, and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    public void setLoginTime(Long loginTime) {
        this.loginTime = loginTime;
    }

    public Long getLoginTime() {
        return loginTime;
    }

    public Password getPasswordObject() {
        return passwordObject;
    }

    public String getPassword() {
        return password;
    }

    public Boolean getPremiumStatus() {
        return premiumStatus;
    }

    /**
     * Resets the password to null in memory and to 'none' in the table, matching the convention
     * used when loading.
     */
    public void unregister() {
        this.password = null;
        databaseConnect.runAsync("UPDATE `auth_user` SET `password` = 'none' WHERE `name` = '"+escapeSql(name)+"'");
    }


    public void setName(String name) {
        this.name = name;
    }

    public void setTimeAPI(TimeAPI timeAPI) {
        this.timeAPI = timeAPI;
    }

    public void setLogin_cooldown(Long login_cooldown) {
        this.login_cooldown = login_cooldown;
    }

    public void setConnect_cooldown(Long connect_cooldown) {
        this.connect_cooldown = connect_cooldown;
    }

    /**
     * Stores the HashUtil hash, not the given text. A null hash returns false and leaves both the
     * field and the table unchanged.
     */
    public Boolean setPassword(String password) {
        String HashPassword = HashUtil.getHash(password);
        if (HashPassword == null) return false;
        this.password = HashPassword;
        databaseConnect.runAsync("UPDATE `auth_user` SET `password` = '" + HashPassword + "' WHERE `name` = '"+escapeSql(name)+"'");
        return true;
    }

    public void setPremiumStatus(Boolean premiumStatus) {
        this.premiumStatus = premiumStatus;
        databaseConnect.runAsync("UPDATE `auth_user` SET `premiumStatus`='"+this.premiumStatus+"' WHERE `name` = '"+escapeSql(name)+"'");
    }

    public String getName() {
        return name;
    }

    /**
     * Example: after Password sets the cooldown to now+60000, this stays false for the next
     * minute, including at the exact cooldown millisecond.
     */
    public Boolean canLogin() {
        return (login_cooldown < timeAPI.getTime());
    }

    /**
     * connect_cooldown changes only through its setter, so it stays at construction time unless
     * set.
     */
    public Boolean canConnect() {
        return (connect_cooldown < timeAPI.getTime());
    }

    public TimeAPI getTimeAPI() {
        return timeAPI;
    }

    public Long getLogin_cooldown() {
        return login_cooldown;
    }

    public Long getConnect_cooldown() {
        return connect_cooldown;
    }
}
