// Stand-in for the Velocity proxy: a game server behind the proxy. It answers every ping.
package standin.velocity;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.proxy.server.ServerPing;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

final class StandInServer implements RegisteredServer {

    private final StandInProxy proxy;
    private final ServerInfo serverInfo;

    StandInServer(StandInProxy proxy, String name) {
        this.proxy = proxy;
        this.serverInfo = new ServerInfo(name);
    }

    @Override
    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    @Override
    public CompletableFuture<ServerPing> ping() {
        // Completes at once with an empty ping; Velocity contacts the backend and fails the future
        // when the backend is unreachable.
        return CompletableFuture.completedFuture(new ServerPing());
    }

    @Override
    public Collection<Player> getPlayersConnected() {
        return proxy.players().stream()
                .filter(player -> player.getCurrentServer().map(connection -> connection.getServerInfo().equals(serverInfo)).orElse(false))
                .collect(Collectors.toList());
    }
}
