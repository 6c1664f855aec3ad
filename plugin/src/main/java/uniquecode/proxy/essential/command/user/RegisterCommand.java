/*
 * Registers a password for a player who is waiting in the login runnable and has none yet. After
 * checking the source, the runnable, the user record and premium status, it takes the password and
 * its repetition and validates length, characters and equality. It stores the password through
 * setPassword and then moves the player from the login runnable to the ping runnable.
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
import uniquecode.proxy.util.TextUtil;

public class RegisterCommand extends RatelimitedCommand {

    private final Main main;
    private final LoginRunnable loginRunnable;
    private final PingRunnable pingRunnable;
    private final UserCache userCache;

    public RegisterCommand(Main main) {
        this.main = main;
        this.loginRunnable = main.getLoginRunnable();
        this.userCache = main.getUserCache();
        this.pingRunnable = main.getPingRunnable();
    }

    @Override
    protected void execute(CommandSource source, String[] args) {

        if (!(source instanceof Player player)) {
            source.sendMessage(TextUtil.color(main.getConfigManager().getMessage("only-players")));
            return;
        }

        // Registration is only possible while the login runnable holds the player; anyone else
        // gets a fixed message rather than a configured one.
        if (!loginRunnable.exist(player)) {
            player.sendMessage(TextUtil.color("&cMusisz być w kolejce logowania!"));
            return;
        }

        User user = userCache.getUser(player.getUsername());
        // A missing cache entry ends the command with no message.
        if (user == null) {
            return;
        }

        if (user.getPremiumStatus()) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("premium-user")));
            return;
        }

        // A non-null stored password means the account is already registered.
        if (user.getPassword() != null) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("already-registered")));
            return;
        }

        if (args.length < 2) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("register-usage")));
            return;
        }

        String password = args[0];
        String repeatedPassword = args[1];

        // Accepted lengths are 5 to 32 characters inclusive, so "abcd" is too short and "abcde"
        // passes.
        if (password.length() < 5) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("password-too-short")));
            return;
        }

        if (password.length() > 32) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("password-too-long")));
            return;
        }

        // matches() requires the whole password to fit the pattern from getUserName, not just a
        // part of it.
        if (!main.getUserRegex().getUserName().matcher(password).matches()) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("password-invalid-chars")));
            return;
        }

        // Equality is checked after validation, so a bad password is reported for its length or
        // characters before any mismatch.
        if (!repeatedPassword.equals(password)) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("password-mismatch")));
            return;
        }

        if (!user.setPassword(password)) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("password-hash-error")));
            return;
        }

        // Same hand-over as a successful login: removal from the login runnable comes before the
        // add to the ping runnable.
        loginRunnable.remove(player);
        pingRunnable.add(player);
        player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("register-success")));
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
