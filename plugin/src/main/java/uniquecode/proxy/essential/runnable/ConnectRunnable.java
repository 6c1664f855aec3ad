/*
 * Tracks players waiting to be sent to the lobby server, counting each one's attempts in a
 * concurrent map. A task that repeats every second pings the lobby and issues connection requests.
 * When the lobby is not configured, not registered or fails the ping, the task only raises the
 * counters and shows a waiting message. A player whose count passes the limit of 3 is handed to
 * the queue runnable taken from Main. The constructor registers this object on Main and starts the
 * task.
 */
package uniquecode.proxy.essential.runnable;

import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import uniquecode.proxy.Main;
import uniquecode.proxy.util.TextUtil;

public class ConnectRunnable {
    private final Main main;
    /**
     * Maps each waiting player to the number of ticks they have spent here. Entries start at 0 in
     * add and are dropped by remove once a connection succeeds or the player moves to the queue.
     */
    private final Map<Player, Integer> proxiedPlayers;
    private final QueueRunnable queueRunnable;
    /**
     * Resolved once, at construction. It is empty when the lobby-server setting is an empty string
     * or the proxy has no server by that name.
     */
    private Optional<RegisteredServer> serverLobby1;

    public ConnectRunnable(Main main) {
        this.main = main;
        this.proxiedPlayers = new ConcurrentHashMap<>();
        this.main.setConnectRunnable(this);

        // Read from Main once, here, so a queue runnable set on Main later is not seen by this
        // object.
        this.queueRunnable = main.getQueueRunnable();

        String lobbyServerName = main.getConfigManager().getMessage("lobby-server");
        this.serverLobby1 = lobbyServerName.isEmpty()
                ? Optional.empty()
                : main.getServer().getServer(lobbyServerName);

        this.run();
    }

    public void run() {
        this.main.getServer().getScheduler().buildTask(this.main, () -> {
            if (this.proxiedPlayers.isEmpty()) {
                return;
            }

            // Attempt limit. A player added with 0 is tried at counts 1, 2 and 3; on the fourth
            // tick the count is 4, which is greater than 3, so the player moves to the queue.
            int maximum = 3;
            if (this.serverLobby1.isEmpty()) {
                this.flush(maximum);
                return;
            }

            Optional<RegisteredServer> leastPopulatedServer = this.findLeastPopulatedServer();
            if (leastPopulatedServer.isEmpty()) {
                this.flush(maximum);
                return;
            }

            // The ping completes asynchronously, so the connection loop below runs only after the
            // lobby has answered.
            leastPopulatedServer.get().ping().whenComplete((serverPing, throwable) -> {
                if (throwable != null) {
                    this.flush(maximum);
                    return;
                }

                // Iterate over a copy, players may be removed inside the loop
                for (Player proxiedPlayer : new ArrayList<>(this.proxiedPlayers.keySet())) {
                    this.proxiedPlayers.merge(proxiedPlayer, 1, Integer::sum);

                    int time = this.proxiedPlayers.get(proxiedPlayer);
                    if (time > maximum) {
                        this.remove(proxiedPlayer);
                        this.queueRunnable.add(proxiedPlayer);
                        continue;
                    }

                    ConnectionRequestBuilder request = proxiedPlayer.createConnectionRequest(leastPopulatedServer.get());
                    // The result arrives later, with the tick's count captured in time. A failed
                    // connection keeps the entry, so the player is retried on the next tick.
                    request.connect().thenAccept(con -> {
                        String message = this.main.getConfigManager().getMessage("connect-trying")
                                .replace("{server}", leastPopulatedServer.get().getServerInfo().getName())
                                .replace("{time}", String.valueOf(time))
                                .replace("{max}", String.valueOf(maximum));
                        proxiedPlayer.sendActionBar(TextUtil.color(message));
                        if (con.isSuccessful()) {
                            this.remove(proxiedPlayer);
                        }
                    });
                }

                // Drops any entries still above the limit after the loop.
                this.proxiedPlayers.values().removeIf(value -> value > maximum);
            });
        }).repeat(1L, TimeUnit.SECONDS).schedule();
    }

    /**
     * Counts attempts like the connecting path but only shows the waiting message. It still moves
     * players past the limit to the queue, so waiting never lasts longer than the limit.
     */
    public void flush(Integer maximum) {
        // Iterate over a copy, players may be removed inside the loop
        for (Player proxiedPlayer : new ArrayList<>(this.proxiedPlayers.keySet())) {
            this.proxiedPlayers.merge(proxiedPlayer, 1, Integer::sum);

            int time = this.proxiedPlayers.get(proxiedPlayer);
            if (time > maximum) {
                this.queueRunnable.add(proxiedPlayer);
                this.remove(proxiedPlayer);
                continue;
            }

            String message = this.main.getConfigManager().getMessage("connect-waiting")
                    .replace("{time}", String.valueOf(time))
                    .replace("{max}", String.valueOf(maximum));
            proxiedPlayer.sendActionBar(TextUtil.color(message));
        }
    }

    public void remove(Player proxiedPlayer) {
        this.proxiedPlayers.remove(proxiedPlayer);
    }

    public void add(Player proxiedPlayer) {
        // Resets the counter to 0, also for a player who is already waiting.
        this.proxiedPlayers.put(proxiedPlayer, 0);
    }

    /**
     * Returns the present server with the fewest connected players. The list holds only
     * serverLobby1, so the result is that server or empty. On a tie the earlier server is kept,
     * because the comparison is strict.
     */
    private Optional<RegisteredServer> findLeastPopulatedServer() {
        Optional<RegisteredServer> leastPopulatedServer = Optional.empty();
        int minPlayers = Integer.MAX_VALUE;

        for(Optional<RegisteredServer> server : List.of(this.serverLobby1)) {
            if (server.isPresent()) {
                int playerCount = server.get().getPlayersConnected().size();
                if (playerCount < minPlayers) {
                    minPlayers = playerCount;
                    leastPopulatedServer = server;
                }
            }
        }

        return leastPopulatedServer;
    }
}
