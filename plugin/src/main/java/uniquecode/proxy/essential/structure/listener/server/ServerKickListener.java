/*
 * Records the last server each player connected to. When a player is kicked from that same server
 * and its name matches config.queue-on-kick.servers, the player is redirected to the auth server
 * and re-added to the queue two seconds later. On disconnect the same list decides whether a
 * player who can still be resolved is sent to auth and queued. The lastServer map is shared by all
 * three handlers and is dropped for the player on disconnect. The constructor registers the
 * listener.
 */
package uniquecode.proxy.essential.structure.listener.server;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.proxy.Player;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import uniquecode.proxy.Main;
import uniquecode.proxy.essential.runnable.ConnectRunnable;
import uniquecode.proxy.essential.runnable.LoginRunnable;
import uniquecode.proxy.essential.runnable.PingRunnable;
import uniquecode.proxy.essential.runnable.QueueRunnable;

public class ServerKickListener {

    private final Main main;
    private final QueueRunnable queueRunnable;
    private final PingRunnable pingRunnable;
    private final ConnectRunnable connectRunnable;
    private final LoginRunnable loginRunnable;
    /**
     * Keyed by UUID. An entry is written on each server connection and removed on disconnect, and
     * a missing entry is read as "".
     */
    private final Map<UUID, String> lastServer = new ConcurrentHashMap<>();
    private final Logger logger;

    public ServerKickListener(Main main) {
        this.main = main;
        this.logger = main.getLogger();
        this.queueRunnable = main.getQueueRunnable();
        this.pingRunnable = main.getPingRunnable();
        this.connectRunnable = main.getConnectRunnable();
        this.loginRunnable = main.getLoginRunnable();
        this.main.getServer().getEventManager().register(this.main, this);
    }

    @Subscribe
    public void onServerConnected(ServerConnectedEvent event) {
        Player player = event.getPlayer();
        String serverName = event.getServer().getServerInfo().getName();
        // Overwritten on every switch, so it holds only the most recently connected server.
        lastServer.put(player.getUniqueId(), serverName);
    }

    @Subscribe
    public void onKick(KickedFromServerEvent event) {
        Player player = event.getPlayer();
        String serverName = event.getServer().getServerInfo().getName();
        String last = lastServer.getOrDefault(player.getUniqueId(), "");

        String lobby = main.getConfigManager().getMessage("lobby-server");
        String auth = main.getConfigManager().getMessage("auth-server");
        // Kicks from the lobby or auth server are ignored, so a kick from auth never redirects
        // back to auth.
        if (serverName.equalsIgnoreCase(lobby) || serverName.equalsIgnoreCase(auth)) return;

        List<String> servers;
        // Reading the config node may throw. The failure is logged and treated like an empty list.
        try {
            servers = main.getConfigManager().getRoot()
                    .node("config", "queue-on-kick", "servers")
                    .childrenList()
                    .stream()
                    .map(node -> node.getString())
                    .filter(s -> s != null)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            logger.warning("Nie udało się odczytać listy serwerów: " + e.getMessage());
            servers = null;
        }

        // An unreadable or empty list falls back to the single prefix "tryb".
        if (servers == null || servers.isEmpty()) {
            servers = List.of("tryb");
        }

        // Each entry also matches as a case-insensitive prefix; for example "tryb" matches "tryb",
        // "TrybSurvival" and "tryb-2".
        boolean match = servers.stream()
                .anyMatch(s -> serverName.equalsIgnoreCase(s) ||
                        serverName.toLowerCase().startsWith(s.toLowerCase()));

        // Only handled when the kicked server is also the last one the player connected to. A kick
        // while connecting to some other server leaves last pointing at the previous server, so it
        // is not handled.
        if (match && last.equalsIgnoreCase(serverName)) {
            // All task entries are cleared first, so the queue add two seconds later starts from a
            // clean state.
            removePlayerFromRunnables(player);
            // If the auth server is not registered, nothing happens: the kick result stays as it
            // was and the player is not queued.
            main.getServer().getServer(auth).ifPresent(authServer -> {
                event.setResult(KickedFromServerEvent.RedirectPlayer.create(authServer));
                main.getServer().getScheduler().buildTask(main, () -> {
                    if (queueRunnable != null) queueRunnable.add(player);
                }).delay(2, TimeUnit.SECONDS).schedule();
            });
        }
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        String last = lastServer.getOrDefault(player.getUniqueId(), "");
        // Same config read as in onKick, but without its try or its "tryb" default, so an empty
        // list never matches here.
        List<String> servers = main.getConfigManager().getRoot().node("config", "queue-on-kick", "servers")
                .childrenList().stream().map(node -> node.getString()).filter(s -> s != null).collect(Collectors.toList());

        boolean match = servers.stream()
                .anyMatch(s -> last.equalsIgnoreCase(s) ||
                        last.toLowerCase().startsWith(s.toLowerCase()));

        // The emptiness check skips players with no recorded server before acting on a match.
        if (match && !last.isEmpty()) {
            // The player is looked up again by username. If the proxy no longer finds them, only a
            // log line is written.
            main.getServer().getPlayer(player.getUsername()).ifPresentOrElse(p -> {
                removePlayerFromRunnables(p);
                String auth = main.getConfigManager().getMessage("auth-server");
                main.getServer().getServer(auth).ifPresent(authServer ->
                        p.createConnectionRequest(authServer).fireAndForget()
                );
                main.getServer().getScheduler().buildTask(main, () -> {
                    if (queueRunnable != null) queueRunnable.add(p);
                }).delay(2, TimeUnit.SECONDS).schedule();
            }, () -> logger.info(player.getUsername() + " offline, skipping queue"));
        }

        // Removed whether or not a match was handled, so the map does not keep entries for players
        // who have left.
        lastServer.remove(player.getUniqueId());
    }

    /**
     * Clears the player from every task reference that is not null; shared by both the kick and
     * disconnect paths.
     */
    private void removePlayerFromRunnables(Player player) {
        if (queueRunnable != null) queueRunnable.remove(player);
        if (pingRunnable != null) pingRunnable.remove(player);
        if (connectRunnable != null) connectRunnable.remove(player);
        if (loginRunnable != null) loginRunnable.remove(player);
    }

}
