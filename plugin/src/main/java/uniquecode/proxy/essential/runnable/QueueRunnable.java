/*
 * Keeps an ordered queue of players waiting for the lobby. Each second the task checks that the
 * auth server named in the config exists and answers a ping. It then shows every queued player
 * their 1-based position and tries to send only the head of the queue to the lobby. When the auth
 * server name is empty, unknown or fails the ping, every queued player gets a notice title and a
 * lobby attempt at once. A player leaves the queue after a lobby ping succeeds and the connection
 * request is fired, or through remove.
 */
package uniquecode.proxy.essential.runnable;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;
import net.kyori.adventure.util.Ticks;

import uniquecode.proxy.Main;
import uniquecode.proxy.util.TextUtil;

public class QueueRunnable {
    private final Main main;
    /**
     * List order is queue position. The copy-on-write list lets the asynchronous ping callbacks
     * iterate while players are added or removed.
     */
    private final List<Player> queuePlayers;

    public QueueRunnable(Main main) {
        this.main = main;
        this.queuePlayers = new CopyOnWriteArrayList<>();
        this.main.setQueueRunnable(this);
        this.run();
    }

    public void run() {
        this.main.getServer().getScheduler().buildTask(this.main, () -> {
            if (this.queuePlayers.isEmpty()) {
                return;
            }

            // Both names are read on every tick, so a config change takes effect without a
            // restart.
            String authServerName = this.main.getConfigManager().getMessage("auth-server");
            String lobbyServerName = this.main.getConfigManager().getMessage("lobby-server");
            
            if (authServerName.isEmpty()) {
                this.sendFallbackToLobby(lobbyServerName, "limbo-unavailable");
                return;
            }

            Optional<RegisteredServer> limboServer = this.main.getServer().getServer(authServerName);
            if (limboServer.isEmpty()) {
                this.sendFallbackToLobby(lobbyServerName, "limbo-not-found");
                return;
            }

            limboServer.get().ping().thenAccept(ping -> {
                // The counter is incremented once per player inside the lambda, so the first
                // player sees position 1, the second 2, and so on.
                AtomicInteger place = new AtomicInteger(0);
                
                for (Player player : this.queuePlayers) {
                    Title title = Title.title(colorize(this.main.getConfigManager().getMessage("queue-title")), 
                            colorize(this.main.getConfigManager().getMessage("queue-position").replace("{pos}", String.valueOf(place.incrementAndGet()))), 
                            Title.Times.times(Ticks.duration(6L), Ticks.duration(8L), Ticks.duration(6L)));
                    player.showTitle(title);
                }

                // Checked again because the list can change while the ping is pending. Only the
                // head is moved on each tick.
                if (!this.queuePlayers.isEmpty()) {
                    Player player = this.queuePlayers.get(0);
                    this.connectToLobby(player, lobbyServerName);
                }
            }).exceptionally(throwable -> {
                this.sendFallbackToLobby(lobbyServerName, "limbo-unavailable");
                return null;
            });
        }).repeat(1L, TimeUnit.SECONDS).schedule();
    }

    /**
     * Turns &-style legacy color codes into a Component.
     */
    public static Component colorize(String message) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(message);
    }

    /**
     * Pings the lobby before connecting. The player is removed right after the request is fired,
     * without waiting for it to complete. On a failed ping, or when the lobby is missing or not
     * configured, the player gets a message and stays queued for the next tick.
     */
    private void connectToLobby(Player player, String lobbyServerName) {
        if (lobbyServerName.isEmpty()) {
            player.sendMessage(TextUtil.color(this.main.getConfigManager().getMessage("lobby-not-configured")));
            return;
        }

        Optional<RegisteredServer> lobby = this.main.getServer().getServer(lobbyServerName);
        if (lobby.isPresent()) {
            RegisteredServer lobbyServer = lobby.get();
            lobbyServer.ping().thenAccept(ping -> {
                player.createConnectionRequest(lobbyServer).fireAndForget();
                this.queuePlayers.remove(player);
            }).exceptionally(throwable -> {
                player.sendMessage(TextUtil.color(this.main.getConfigManager().getMessage("lobby-connection-failed").replace("{server}", lobbyServer.getServerInfo().getName())));
                return null;
            });
        } else {
            player.sendMessage(TextUtil.color(this.main.getConfigManager().getMessage("lobby-not-found").replace("{server}", lobbyServerName)));
        }
    }

    private void sendFallbackToLobby(String lobbyServerName, String messageKey) {
        // The title is empty and the subtitle holds the message chosen by messageKey, such as
        // limbo-unavailable or limbo-not-found.
        Title title = Title.title(Component.text(""), 
                TextUtil.color(this.main.getConfigManager().getMessage(messageKey)), 
                Title.Times.times(Ticks.duration(6L), Ticks.duration(8L), Ticks.duration(6L)));

        // Unlike the normal path, this tries every queued player at once instead of only the head.
        for (Player player : this.queuePlayers) {
            player.showTitle(title);
            this.connectToLobby(player, lobbyServerName);
        }
    }

    public boolean exists(Player player) {
        return this.queuePlayers.contains(player);
    }

    public void remove(Player player) {
        this.queuePlayers.remove(player);
    }

    public void add(Player player) {
        // Appends to the end without checking for duplicates, so a player added twice holds two
        // positions.
        this.queuePlayers.add(player);
    }
}
