/*
 * Handles each player right after login: records the player's IP through the IP manager for
 * account limiting, then routes the player by their cached user record. A name with no cached user
 * gets one created and is disconnected with a verification message chosen by its premium status. A
 * known premium player is sent to the lobby, and a known non-premium player is handed to the login
 * runnable. The constructor copies the time API, user cache and IP manager from Main and then
 * registers itself for events, so those must already exist when it is built.
 */
package uniquecode.proxy.essential.structure.listener.login;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.net.InetSocketAddress;

import uniquecode.proxy.Main;
import uniquecode.proxy.api.TimeAPI;
import uniquecode.proxy.essential.structure.ip.IPManager;
import uniquecode.proxy.essential.structure.user.User;
import uniquecode.proxy.essential.structure.user.UserCache;
import uniquecode.proxy.util.TextUtil;

public class PostLoginListener {
    private final Main main;

    private final TimeAPI timeAPI;
    private final UserCache userCache;
    private final IPManager ipManager;

    public PostLoginListener(Main main) {
        this.main = main;
        this.timeAPI = main.getTimeAPI();
        this.userCache = main.getUserCache();
        this.ipManager = main.getIpManager();

        this.main.getServer().getEventManager().register(this.main, this);
    }

    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        Player player = event.getPlayer();
        User user = this.userCache.getUser(player.getUsername());

        // Track IP for account limiting
        String name = player.getUsername();
        InetSocketAddress address = player.getRemoteAddress();
        // When no remote address is available the IP mapping is skipped, so that login leaves the
        // IP counts untouched.
        if (address != null) {
            String ip = address.getAddress().getHostAddress();
            this.ipManager.addIPMapping(name, ip);
        }

        if (user == null) {
            // A first login only creates the user and ends the session; the player has to
            // reconnect, and that reconnect reaches PreLoginListener with a cached user.
            user = this.userCache.create(player.getUsername());

            if (user.getPremiumStatus()) {
                player.disconnect(
                        TextUtil.color(this.main.getConfigManager().getMessage("premium-verification")));
            } else {
                player.disconnect(
                        TextUtil.color(this.main.getConfigManager().getMessage("nopremium-verification")));
            }
            return;
        }

        // Puts the connect cooldown 7 seconds past the current TimeAPI time, e.g. 1,000,000
        // becomes 1,007,000.
        user.setConnect_cooldown(7000L + this.timeAPI.getTime());

        if (user.getPremiumStatus()) {
            player.sendMessage(TextUtil.color(this.main.getConfigManager().getMessage("login-premium")));
            connectToLobby(player);
            return;
        }

        this.main.getLoginRunnable().add(player);
    }

    /**
     * The lobby is looked up by the name in the lobby-server config entry; fireAndForget means the
     * outcome of the connection attempt is not handled here.
     */
    private void connectToLobby(Player player) {
        String lobbyName = this.main.getConfigManager().getMessage("lobby-server");
        RegisteredServer lobby = this.main.getServer().getServer(lobbyName).orElse(null);

        if (lobby == null) {
            player.disconnect(TextUtil.color(this.main.getConfigManager().getMessage("lobby-not-found")));
            return;
        }

        player.createConnectionRequest(lobby).fireAndForget();
    }
}
