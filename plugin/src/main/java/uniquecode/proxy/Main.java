/*
 * Plugin entry object that the proxy builds through injection, holding the proxy and the data
 * folder. When the proxy starts, it creates the plugin's services in a fixed order: config and
 * time first, then the database, then the user cache with its IP manager, and last the essential
 * part. It passes itself to most of them, so they can reach one another through its getters. On
 * shutdown it disables the essential part and then the database.
 */
package uniquecode.proxy;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;
import java.util.logging.Logger;

import uniquecode.proxy.api.TimeAPI;
import uniquecode.proxy.database.DatabasePlugin;
import uniquecode.proxy.essential.EssentialPlugin;
import uniquecode.proxy.essential.runnable.ConnectRunnable;
import uniquecode.proxy.essential.runnable.LoginRunnable;
import uniquecode.proxy.essential.runnable.PingRunnable;
import uniquecode.proxy.essential.runnable.QueueRunnable;
import uniquecode.proxy.essential.structure.ip.IPManager;
import uniquecode.proxy.essential.structure.user.UserCache;
import uniquecode.proxy.regex.UserRegex;
import uniquecode.proxy.util.ConfigManager;
import uniquecode.proxy.util.PremiumUtil;

public class Main {

    private final ProxyServer server;
    private final Path dataDirectory;
    private final Logger logger;
    /**
     * Every field from here on is null until onProxyInitialization runs, and the four runnable
     * fields stay null until their setters are called.
     */
    private ConfigManager configManager;
    private TimeAPI timeAPI;
    private UserRegex userRegex;
    private PremiumUtil premiumUtil;
    private DatabasePlugin databasePlugin;
    private UserCache userCache;
    private IPManager ipManager;
    private EssentialPlugin essentialPlugin;
    private QueueRunnable queueRunnable;
    private PingRunnable pingRunnable;
    private ConnectRunnable connectRunnable;
    private LoginRunnable loginRunnable;

    @Inject
    public Main(ProxyServer server, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.dataDirectory = dataDirectory;
        // Logger.getLogger gives the shared java.util.logging logger of that name, so its level
        // and handlers follow that framework's configuration and not the proxy's.
        this.logger = Logger.getLogger("limboauth");
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // ConfigManager is built, and TimeAPI is built and enabled, before anything else, so every
        // service created after them can already reach both through the getters.
        this.configManager = new ConfigManager(this);
        this.timeAPI = new TimeAPI(this);
        this.timeAPI.onEnable();
        this.userRegex = new UserRegex();
        this.premiumUtil = new PremiumUtil(this);

        // The database goes through onLoad and then onEnable before the user cache is created.
        this.databasePlugin = new DatabasePlugin(this);
        this.databasePlugin.onLoad();
        this.databasePlugin.onEnable();

        this.userCache = new UserCache(this);
        // The cache is enabled before the IP manager exists, so at this point getIpManager() still
        // returns null and the cache has not yet been handed one.
        this.userCache.onEnable();
        this.ipManager = new IPManager(this);
        this.userCache.setIpManager(this.ipManager);

        this.essentialPlugin = new EssentialPlugin(this);
        this.essentialPlugin.onLoad();
        this.essentialPlugin.onEnable();
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // Only these two are disabled here, the essential part first, which is the reverse of
        // their enable order.
        this.essentialPlugin.onDisable();
        this.databasePlugin.onDisable();
    }

    public ProxyServer getServer() {
        return server;
    }

    public Path getDataDirectory() {
        return dataDirectory;
    }

    public Logger getLogger() {
        return logger;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public TimeAPI getTimeAPI() {
        return timeAPI;
    }

    public UserRegex getUserRegex() {
        return userRegex;
    }

    public PremiumUtil getPremiumUtil() {
        return premiumUtil;
    }

    public UserCache getUserCache() {
        return userCache;
    }

    public IPManager getIpManager() {
        return ipManager;
    }

    public QueueRunnable getQueueRunnable() {
        return queueRunnable;
    }

    public void setQueueRunnable(QueueRunnable queueRunnable) {
        this.queueRunnable = queueRunnable;
    }

    public PingRunnable getPingRunnable() {
        return pingRunnable;
    }

    public void setPingRunnable(PingRunnable pingRunnable) {
        this.pingRunnable = pingRunnable;
    }

    public ConnectRunnable getConnectRunnable() {
        return connectRunnable;
    }

    public void setConnectRunnable(ConnectRunnable connectRunnable) {
        this.connectRunnable = connectRunnable;
    }

    public LoginRunnable getLoginRunnable() {
        return loginRunnable;
    }

    public void setLoginRunnable(LoginRunnable loginRunnable) {
        this.loginRunnable = loginRunnable;
    }
}
