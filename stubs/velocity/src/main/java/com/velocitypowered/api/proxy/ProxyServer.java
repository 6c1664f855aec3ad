// Stand-in for the Velocity proxy: only the API members that LimboAuth calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Optional;
import java.util.UUID;

/**
 * Has far fewer members than Velocity's, which also extends Adventure's Audience.
 */
public interface ProxyServer {

    CommandManager getCommandManager();

    EventManager getEventManager();

    Scheduler getScheduler();

    Optional<RegisteredServer> getServer(String name);

    Optional<Player> getPlayer(String username);

    Optional<Player> getPlayer(UUID uniqueId);
}
