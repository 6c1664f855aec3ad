/*
 * Completes login for a player who is waiting in the login runnable by checking the typed password
 * against the stored hash. Players that runnable does not hold are ignored without a message, and
 * premium or unregistered accounts get the matching configured text. On a correct password the
 * player moves from the login runnable to the ping runnable.
 */
package uniquecode.proxy.essential.command.user;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.Player;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import uniquecode.proxy.Main;
import uniquecode.proxy.essential.command.RatelimitedCommand;
import uniquecode.proxy.essential.runnable.LoginRunnable;
import uniquecode.proxy.essential.runnable.PingRunnable;
import uniquecode.proxy.essential.structure.user.User;
import uniquecode.proxy.essential.structure.user.UserCache;
import uniquecode.proxy.util.HashUtil;
import uniquecode.proxy.util.TextUtil;

public class LoginCommand extends RatelimitedCommand {

    private final Main main;
    private final LoginRunnable loginRunnable;
    private final PingRunnable pingRunnable;
    private final UserCache userCache;

    public LoginCommand(final Main main) {
        this.main = main;
        this.loginRunnable = main.getLoginRunnable();
        this.userCache = main.getUserCache();
        this.pingRunnable = main.getPingRunnable();
    }

    @Override
    protected void execute(final CommandSource source, final String[] args) {
        if (!(source instanceof Player)) {
            source.sendMessage(TextUtil.color(main.getConfigManager().getMessage("login-only-players")));
            return;
        }

        final Player player = (Player) source;

        // Returns silently, so the command does nothing for any player the login runnable does not
        // hold.
        if (!loginRunnable.exist(player)) {
            return;
        }

        final User user = userCache.getUser(player.getUsername());

        if (user.getPremiumStatus()) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("already-premium")));
            return;
        }

        if (user.getPassword() == null) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("login-register-usage")));
            return;
        }

        if (args.length < 1) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("login-usage")));
            return;
        }

        // Only args[0] is used. It is hashed so it can be compared with the stored password, and a
        // null hash gets the usage message.
        final String password = HashUtil.getHash(args[0]);
        if (password == null) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("login-usage")));
            return;
        }

        if (!user.getPassword().equals(password)) {
            // On a mismatch the outcome is left to wrong(player). When it returns false the method
            // ends with no message; otherwise the wrong-password text is sent.
            if (!user.getPasswordObject().wrong(player)) {
                return;
            }
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("login-wrong-password")));
            return;
        }

        // Removal comes before the add, so after success the ping runnable lists the player and
        // the login runnable no longer does, which is also why a repeated /login is ignored.
        loginRunnable.remove(player);
        pingRunnable.add(player);
        player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("login-success")));
    }

    @Override
    public List<String> suggest(final Invocation invocation) {
        return super.suggest(invocation);
    }

    @Override
    public CompletableFuture<List<String>> suggestAsync(final Invocation invocation) {
        return super.suggestAsync(invocation);
    }

    @Override
    public boolean hasPermission(final Invocation invocation) {
        return super.hasPermission(invocation);
    }
}
