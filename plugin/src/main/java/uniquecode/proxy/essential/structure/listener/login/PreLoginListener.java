/*
 * Decides at pre-login whether a connection may proceed and in which mode, setting the
 * PreLoginEvent result. Checks run in a fixed order, and the first one that fails denies the
 * connection with a config message and returns: protocol version, username pattern, per-IP account
 * limit for names without a cached user, then for cached users the exact name, connect cooldown
 * and login cooldown, and finally whether the name is already online. Connections that pass get
 * online mode when the cached user is premium and offline mode otherwise. The per-IP counts come
 * from the IP mappings that PostLoginListener records after each login.
 */
package uniquecode.proxy.essential.structure.listener.login;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent.PreLoginComponentResult;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.proxy.Player;

import java.text.SimpleDateFormat;
import java.util.Optional;

import uniquecode.proxy.Main;
import uniquecode.proxy.api.TimeAPI;
import uniquecode.proxy.essential.structure.ip.IPManager;
import uniquecode.proxy.essential.structure.user.User;
import uniquecode.proxy.essential.structure.user.UserCache;
import uniquecode.proxy.regex.UserRegex;
import uniquecode.proxy.util.ConfigManager;
import uniquecode.proxy.util.TextUtil;
import uniquecode.proxy.version.VersionEnum;

public class PreLoginListener {
    private final Main main;

    private final UserRegex userRegex;
    private final TimeAPI timeAPI;
    private final UserCache userCache;
    private final ConfigManager configManager;
    private final IPManager ipManager;

    /**
     * Holds a TimeAPI time: the current time at construction, then one second past the current
     * time once a connection passes the account-limit check.
     */
    private Long latestConnection;

    /**
     * Formats the stored cooldown timestamps as hours:minutes:seconds for the too-fast messages.
     */
    private final static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

    public PreLoginListener(Main main) {
        this.main = main;
        this.userRegex = main.getUserRegex();
        this.timeAPI = main.getTimeAPI();
        this.latestConnection = this.timeAPI.getTime();
        this.userCache = main.getUserCache();
        this.configManager = main.getConfigManager();
        this.ipManager = main.getIpManager();

        this.main.getServer().getEventManager().register(this.main, this);
    }

    @Subscribe
    public void onPreLogin(PreLoginEvent event) {
        String name = event.getUsername();
        ProtocolVersion pv = event.getConnection().getProtocolVersion();
        // A missing protocol version is passed on as -1 to the version check.
        int protocolVersion = pv == null ? -1 : pv.getProtocol();

        if (!VersionEnum.isVersionAllowed(protocolVersion)) {
            event.setResult(PreLoginComponentResult
                    .denied(TextUtil.color(this.configManager.getMessage("version-not-supported"))));
            return;
        }

        // find() succeeds when the pattern matches anywhere in the name, so a name is denied only
        // when no match occurs at all.
        if (!this.userRegex.getUserName().matcher(name).find()) {
            event.setResult(PreLoginComponentResult
                    .denied(TextUtil.color(this.configManager.getMessage("invalid-username"))));
            return;
        }

        // Check account limit
        String ip = event.getConnection().getRemoteAddress().getAddress().getHostAddress();
        User user = this.userCache.getUser(name);

        // Only names without a cached user are limited. A limit of zero or less denies outright;
        // otherwise, e.g. with a limit of 3 and 3 accounts already mapped to this IP, the name is
        // denied unless its own recorded IP is this one.
        if (user == null && !this.ipManager.canCreateAccount(ip, name)) {
            // The limit is read again only to fill {LIMIT}: the per-account value, or the config
            // default, or 3 when that default is not a number.
            int limit = this.ipManager.getLimit(name);
            event.setResult(PreLoginComponentResult.denied(TextUtil
                    .color(this.configManager.getMessage("max-accounts-reached", "{LIMIT}", String.valueOf(limit)))));
            return;
        }

        this.latestConnection = this.timeAPI.getTime() + 1000L;

        if (user != null) {
            // The comparison is exact and case-sensitive, so any difference from the stored name
            // denies and shows the stored name.
            if (!user.getName().equals(name)) {
                event.setResult(PreLoginComponentResult
                        .denied(TextUtil.color(this.configManager.getMessage("nickname-mismatch", "{NAME}",
                                user.getName()))));
                return;
            }

            if (!user.canConnect()) {
                event.setResult(
                        PreLoginComponentResult
                                .denied(TextUtil.color(this.configManager.getMessage("too-fast-connect",
                                        "{TIME}", TIME_FORMAT.format(user.getConnect_cooldown())))));
                return;
            }

            if (!user.canLogin()) {
                event.setResult(
                        PreLoginComponentResult
                                .denied(TextUtil.color(this.configManager.getMessage("too-fast-login", "{TIME}",
                                        TIME_FORMAT.format(user.getLogin_cooldown())))));
                return;
            }
        }

        // A name that already has a player on the proxy is refused, which keeps one session per
        // name.
        Optional<Player> proxiedPlayer = this.main.getServer().getPlayer(name);

        if (proxiedPlayer.isPresent()) {
            event.setResult(PreLoginComponentResult
                    .denied(TextUtil.color(this.configManager.getMessage("already-online"))));
            return;
        }

        if (user != null) {
            if (user.getPremiumStatus()) {
                // Premium users are forced through online-mode authentication, and
                // latestConnection is pushed one second ahead again.
                event.setResult(PreLoginComponentResult.forceOnlineMode());
                this.latestConnection = this.timeAPI.getTime() + 1000L;
                return;
            }

            event.setResult(PreLoginComponentResult.forceOfflineMode());
            return;
        }

        // Names with no cached user always log in offline; PostLoginListener then creates their
        // user and disconnects them.
        event.setResult(PreLoginComponentResult.forceOfflineMode());
    }
}
