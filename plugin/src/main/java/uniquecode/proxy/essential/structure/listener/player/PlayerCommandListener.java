/*
 * Filters every command a player runs through the proxy. On the auth server only the login and
 * register commands pass. Elsewhere those same commands are refused, and server-switching commands
 * are blocked while the ping or login task still tracks the player. Each refusal sends a
 * configured message and sets a denied result. Non-player sources are not touched. The constructor
 * registers the instance with the event manager, so creating it is enough to start filtering.
 */
package uniquecode.proxy.essential.structure.listener.player;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;
import java.util.Set;

import uniquecode.proxy.Main;
import uniquecode.proxy.essential.runnable.LoginRunnable;
import uniquecode.proxy.essential.runnable.PingRunnable;
import uniquecode.proxy.util.TextUtil;

public class PlayerCommandListener {

    private final Main main;
    private final PingRunnable pingRunnable;
    private final LoginRunnable loginRunnable;

    /**
     * Matched against the label after lower-casing and stripping one leading slash, so every alias
     * here must be written in lower case without a slash.
     */
    private final Set<String> AUTH_ALLOWED_COMMANDS = Set.of(
            "login",
            "l",
            "register",
            "reg"
    );

    /**
     * These switching commands are refused only while pingRunnable or loginRunnable still holds
     * the player.
     */
    private final Set<String> RESTRICTED_BUSY_COMMANDS = Set.of(
            "server",
            "lobby",
            "connect",
            "join",
            "queue",
            "joinqueue",
            "hub",
            "joinq"
    );

    public PlayerCommandListener(Main main) {
        this.main = main;
        this.pingRunnable = main.getPingRunnable();
        this.loginRunnable = main.getLoginRunnable();
        this.main.getServer().getEventManager().register(this.main, this);
    }

    @Subscribe
    public void onPlayerCommand(CommandExecuteEvent event) {
        CommandSource source = event.getCommandSource();
        // Console and other sources return without a result being set, so their commands go
        // through unchanged.
        if (!(source instanceof Player player)) return;

        String commandLine = event.getCommand().trim();
        if (commandLine.isEmpty()) return;

        // Only the first whitespace-separated token is inspected; for example "/Login secret"
        // becomes "/login", and then "login".
        String[] split = commandLine.split("\\s+", 2);
        String command = split[0].toLowerCase();
        if (command.startsWith("/")) command = command.substring(1);
        // A lone "/" leaves an empty label and is ignored rather than denied.
        if (command.isEmpty()) return;

        Optional<ServerConnection> serverConnection = player.getCurrentServer();
        // A player with no current server cannot run any command, so every command is denied in
        // that state.
        if (serverConnection.isEmpty()) {
            source.sendMessage(TextUtil.color(main.getConfigManager().getMessage("not-connected")));
            event.setResult(CommandExecuteEvent.CommandResult.denied());
            return;
        }

        // The auth server name comes from the message config under the same key ServerKickListener
        // uses. If no server with that name is registered, every player command is denied.
        String authServerName = main.getConfigManager().getMessage("auth-server");
        Optional<RegisteredServer> authServer = main.getServer().getServer(authServerName);
        if (authServer.isEmpty()) {
            source.sendMessage(TextUtil.color(main.getConfigManager().getMessage("auth-not-found")
                    .replace("{server}", authServerName)));
            event.setResult(CommandExecuteEvent.CommandResult.denied());
            return;
        }

        String currentServerName = serverConnection.get().getServerInfo().getName();
        // Compared case-insensitively, so a server registered as "Auth" matches a config value of
        // "auth".
        boolean isOnAuthServer = currentServerName.equalsIgnoreCase(authServerName);

        if (isOnAuthServer) {
            if (!AUTH_ALLOWED_COMMANDS.contains(command)) {
                source.sendMessage(TextUtil.color(main.getConfigManager().getMessage("must-login")));
                event.setResult(CommandExecuteEvent.CommandResult.denied());
                return;
            }
            event.setResult(CommandExecuteEvent.CommandResult.allowed());
            return;
        }

        // Off the auth server the login and register commands are refused, because the player is
        // treated as already logged in.
        if (AUTH_ALLOWED_COMMANDS.contains(command)) {
            source.sendMessage(TextUtil.color(main.getConfigManager().getMessage("already-logged-in")));
            event.setResult(CommandExecuteEvent.CommandResult.denied());
            return;
        }

        if (RESTRICTED_BUSY_COMMANDS.contains(command)) {
            if (pingRunnable.exist(player) || loginRunnable.exist(player)) {
                source.sendMessage(TextUtil.color(main.getConfigManager().getMessage("cannot-use-now")));
                event.setResult(CommandExecuteEvent.CommandResult.denied());
                return;
            }
        }

        // Anything not caught above is explicitly allowed.
        event.setResult(CommandExecuteEvent.CommandResult.allowed());
    }
}
