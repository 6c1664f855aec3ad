// Stand-in for the Velocity proxy: only the API members that LimboAuth calls.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

public final class KickedFromServerEvent {

    private final Player player;
    private final RegisteredServer server;
    /**
     * Starts as null here; in Velocity the proxy passes an initial result to the constructor, and
     * getResult never gives null.
     */
    private ServerKickResult result;

    public KickedFromServerEvent(Player player, RegisteredServer server) {
        this.player = player;
        this.server = server;
    }

    public Player getPlayer() {
        return player;
    }

    public RegisteredServer getServer() {
        return server;
    }

    /** Null when nothing was set: the player is then disconnected. */
    public ServerKickResult getResult() {
        return result;
    }

    public void setResult(ServerKickResult result) {
        this.result = result;
    }

    public interface ServerKickResult {
    }

    public static final class RedirectPlayer implements ServerKickResult {

        private final RegisteredServer server;

        private RedirectPlayer(RegisteredServer server) {
            this.server = server;
        }

        public static RedirectPlayer create(RegisteredServer server) {
            return new RedirectPlayer(server);
        }

        public RegisteredServer getServer() {
            return server;
        }
    }
}
