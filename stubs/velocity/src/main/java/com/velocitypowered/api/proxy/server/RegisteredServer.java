// Stand-in for the Velocity proxy: only the API members that LimboAuth calls.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.Player;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

public interface RegisteredServer {

    ServerInfo getServerInfo();

    CompletableFuture<ServerPing> ping();

    Collection<Player> getPlayersConnected();
}
