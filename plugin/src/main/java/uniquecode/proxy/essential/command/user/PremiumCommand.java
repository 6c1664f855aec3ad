/*
 * Lets a registered player who has finished verification switch their own account to premium
 * status after proving the password. execute first asks PremiumUtil whether the username has paid
 * and waits for that answer. It then requires a non-premium, registered user who is in neither the
 * ping nor the login runnable. The typed password is hashed and compared with the stored hash
 * before the status is set.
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
import uniquecode.proxy.util.PremiumUtil;
import uniquecode.proxy.util.TextUtil;

public class PremiumCommand extends RatelimitedCommand {

    private final Main main;
    private final LoginRunnable loginRunnable;
    private final PingRunnable pingRunnable;
    private final UserCache userCache;
    private final PremiumUtil premiumUtil;

    public PremiumCommand(Main main) {
        this.main = main;
        this.loginRunnable = main.getLoginRunnable();
        this.userCache = main.getUserCache();
        this.pingRunnable = main.getPingRunnable();
        this.premiumUtil = main.getPremiumUtil();
    }

    @Override
    protected void execute(CommandSource source, String[] args) {

        if (!(source instanceof Player player)) {
            source.sendMessage(TextUtil.color(main.getConfigManager().getMessage("premium-only-players")));
            return;
        }

        User user = userCache.getUser(player.getUsername());
        // join() blocks the command's thread until hasPaidAsync completes. This check runs before
        // the user's own state is read, so an unpaid name is refused even if it is already
        // premium.
        if (!main.getPremiumUtil().hasPaidAsync(player.getUsername()).join()) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("premium-not-paid")));
            return;
        }

        if (user.getPremiumStatus()) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("premium-already")));
            return;
        }

        if (user.getPassword() == null) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("premium-not-registered")));
            return;
        }

        // Unlike ChangepasswordCommand, membership in either runnable blocks the command on any
        // server.
        if (pingRunnable.exist(player) || loginRunnable.exist(player)) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("premium-verify-account")));
            return;
        }

        if (args.length < 1) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("premium-usage")));
            return;
        }

        // Hashed so it can be compared with the stored hash; a null hash gets the usage message.
        String password = HashUtil.getHash(args[0]);

        if (password == null) {
            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("premium-usage")));
            return;
        }

        if (!user.getPassword().equals(password)) {
            // When wrong(player) returns false the method ends without a message; otherwise the
            // wrong-password text is sent.
            if (!user.getPasswordObject().wrong(player)) {
                return;
            }

            player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("premium-wrong-password")));
            return;
        }

        // Reached only after every guard has passed and the password matched.
        user.setPremiumStatus(true);
        player.sendMessage(TextUtil.color(main.getConfigManager().getMessage("premium-success")));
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
