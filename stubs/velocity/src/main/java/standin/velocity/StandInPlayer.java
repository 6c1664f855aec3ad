// Stand-in for the Velocity proxy: a player connected to the proxy, moved between its servers.
package standin.velocity;

import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.text.Component;

final class StandInPlayer extends StandInSource implements Player {

    private final StandInProxy proxy;
    private final UUID uniqueId;
    private final InetSocketAddress remoteAddress;
    private final ProtocolVersion protocolVersion;
    /**
     * Stays at the value given on join, whereas Velocity reports the latest measured round trip.
     */
    private final long ping;
    private RegisteredServer server;

    StandInPlayer(StandInProxy proxy, String name, InetSocketAddress remoteAddress, ProtocolVersion protocolVersion, long ping) {
        super(name, false);
        this.proxy = proxy;
        // Every player gets the offline-mode UUID derived from the name, even when let in with
        // online mode; Velocity gives online players their account UUID.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.remoteAddress = remoteAddress;
        this.protocolVersion = protocolVersion;
        this.ping = ping;
    }

    /** Moves the player to the server; false when the player is gone or already there. */
    boolean connect(RegisteredServer target) {
        if (!proxy.isOnline(this) || target == server) {
            return false;
        }
        server = target;
        print("-> " + target.getServerInfo().getName());
        proxy.fire(new ServerConnectedEvent(this, target));
        return true;
    }

    @Override
    public String getUsername() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public long getPing() {
        return ping;
    }

    @Override
    public Optional<ServerConnection> getCurrentServer() {
        RegisteredServer current = server;
        return current == null ? Optional.empty() : Optional.of(current::getServerInfo);
    }

    @Override
    public ConnectionRequestBuilder createConnectionRequest(RegisteredServer target) {
        // Requests go straight to connect() with no ServerPreConnectEvent, which Velocity fires
        // first and lets listeners change or deny.
        return new ConnectionRequestBuilder() {
            @Override
            public CompletableFuture<Result> connect() {
                boolean successful = StandInPlayer.this.connect(target);
                return CompletableFuture.completedFuture(() -> successful);
            }

            @Override
            public void fireAndForget() {
                connect();
            }
        };
    }

    @Override
    public void disconnect(Component reason) {
        if (proxy.isOnline(this)) {
            print("disconnected: " + plain(reason));
            proxy.quit(this);
        }
    }
}
