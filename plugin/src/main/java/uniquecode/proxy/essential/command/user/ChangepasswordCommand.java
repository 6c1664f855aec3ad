/*
 * Lets a non-premium player replace their own password by giving the current one and a new one.
 * execute runs a chain of guards, each ending the command with a configured message: the source
 * must be a player who is not premium, is connected to a backend, has a known auth server, is not
 * still being verified there and is registered. It then hashes the old password and compares it
 * with the stored value before it validates and stores the new one.
 */
package uniquecode.proxy.essential.command.user;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import uniquecode.proxy.Main;
import uniquecode.proxy.essential.command.RatelimitedCommand;
import uniquecode.proxy.essential.runnable.LoginRunnable;
import uniquecode.proxy.essential.runnable.PingRunnable;
import uniquecode.proxy.essential.structure.user.User;
import uniquecode.proxy.essential.structure.user.UserCache;
import uniquecode.proxy.util.HashUtil;
import uniquecode.proxy.util.TextUtil;

public class ChangepasswordCommand extends RatelimitedCommand {

    private final Main main;
    private final LoginRunnable loginRunnable;
    private final PingRunnable pingRunnable;
    private final UserCache userCache;

    public ChangepasswordCommand(Main main) {
        this.main = main;
        this.loginRunnable = main.getLoginRunnable();
        this.userCache = main.getUserCache();
        this.pingRunnable = main.getPingRunnable();
    }

    @Override
    protected void execute(CommandSource source, String[] args) {

        if (!(source instanceof Player player)) {
            source.sendMessage(TextUtil.color(main.getConfigManager().getMessage("changepassword-only-players")));
            return;
        }

        User user = userCache.getUser(player.getUsername());

        if (user.getPremiumStatus()) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("changepassword-premium")));
            return;
        }

        Optional<ServerConnection> serverConnection = player.getCurrentServer();
        if (serverConnection.isEmpty()) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("changepassword-no-server")));
            return;
        }

        // The auth server's name is read through getMessage with the key auth-server, and an
        // unknown name stops the command.
        Optional<RegisteredServer> limboServer = main.getServer()
                .getServer(main.getConfigManager().getMessage("auth-server"));
        if (limboServer.isEmpty()) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("changepassword-limbo-unavailable")));
            return;
        }

        // Blocks only a player who is on the auth server and still listed by the ping or login
        // runnable; a player on any other server passes even if listed.
        if (serverConnection.get().getServerInfo().equals(limboServer.get().getServerInfo())
                && (pingRunnable.exist(player) || loginRunnable.exist(player))) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("changepassword-verify-account")));
            return;
        }

        if (user.getPassword() == null) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("changepassword-not-registered")));
            return;
        }

        // args[0] is the current password and args[1] the new one; any extra arguments are
        // ignored.
        if (args.length < 2) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("changepassword-usage")));
            return;
        }

        // The stored password is compared in hashed form, so the typed old password is hashed
        // first; a null hash is answered with the usage message.
        String oldPassword = HashUtil.getHash(args[0]);
        if (oldPassword == null) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("changepassword-usage")));
            return;
        }

        if (!oldPassword.equals(user.getPassword())) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("changepassword-wrong-old")));
            return;
        }

        String newPassword = args[1];

        // Here the character check runs before the length checks, and find() accepts when any part
        // of the string matches. New passwords must be 6 to 32 characters long.
        if (!main.getUserRegex().getUserName().matcher(newPassword).find()) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("changepassword-invalid-chars")));
            return;
        }

        if (newPassword.length() < 6) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("changepassword-too-short")));
            return;
        }

        if (newPassword.length() > 32) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("changepassword-too-long")));
            return;
        }

        // setPassword takes the plain new password, and a false result is reported as a hash
        // error.
        if (!user.setPassword(newPassword)) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("changepassword-hash-error")));
            return;
        }

        player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("changepassword-success")));
    }

    @Override
    public List<String> suggest(Invocation invocation) {
        return super.suggest(invocation);
    }

    @Override
    public CompletableFuture<List<String>> suggestAsync(Invocation invocation) {
        return super.suggestAsync(invocation);
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        return super.hasPermission(invocation);
    }
}
