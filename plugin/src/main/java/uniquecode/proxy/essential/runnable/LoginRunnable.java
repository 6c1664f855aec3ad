/*
 * Tracks players who still have to log in or register, and gives each one a deadline stored on
 * their cached User. Once a second a task disconnects anyone past their deadline. Everyone else
 * gets a countdown title, an action bar and a chat prompt. A player counts as registering when the
 * user's password is null, and as logging in otherwise. add sets the deadline before the player
 * joins the list, and remove stops the prompts.
 */
package uniquecode.proxy.essential.runnable;

import com.velocitypowered.api.proxy.Player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.title.Title;
import net.kyori.adventure.util.Ticks;

import uniquecode.proxy.Main;
import uniquecode.proxy.api.TimeAPI;
import uniquecode.proxy.essential.structure.user.User;
import uniquecode.proxy.essential.structure.user.UserCache;
import uniquecode.proxy.util.TextUtil;

public class LoginRunnable {
    private final Main main;
    private final TimeAPI timeAPI;
    /**
     * A copy-on-write list, so the task can iterate over a snapshot while add and remove run from
     * other threads.
     */
    private final List<Player> proxiedPlayers;
    private final UserCache userCache;

    public LoginRunnable(Main main) {
        this.main = main;
        this.timeAPI = main.getTimeAPI();
        this.proxiedPlayers = new CopyOnWriteArrayList<>();
        this.userCache = main.getUserCache();
        this.main.setLoginRunnable(this);
        this.run();
    }

    public void run() {
        this.main.getServer().getScheduler().buildTask(this.main, () -> {
            if (this.proxiedPlayers.isEmpty()) {
                return;
            }

            for (Player proxiedPlayer : this.proxiedPlayers) {
                User user = this.userCache.getUser(proxiedPlayer.getUsername());
                // The deadline has passed. The player is disconnected with a register or login
                // message, chosen by whether a password exists, and is skipped for prompts.
                if (user.getLoginTime() < this.timeAPI.getTime()) {
                    if (user.getPassword() == null) {
                        proxiedPlayer.disconnect(TextUtil.color(this.main.getConfigManager().getMessage("register-session-expired")));
                    } else {
                        proxiedPlayer.disconnect(TextUtil.color(this.main.getConfigManager().getMessage("login-session-expired")));
                    }
                    continue;
                }

                // Remaining whole seconds; the division truncates, so 59,500 ms left gives 59.
                int time = (int) ((user.getLoginTime() - this.timeAPI.getTime()) / 1000);
                this.sendTitle(proxiedPlayer, user.getPassword() == null, time);
                proxiedPlayer.sendActionBar(TextUtil.color(this.getActionbar(user.getPassword() == null, time)));
                // The chat prompt is sent again on every tick, not only once.
                this.sendMessage(proxiedPlayer, user.getPassword() == null);
            }
        }).repeat(1L, TimeUnit.SECONDS).schedule();
    }

    public void sendMessage(Player proxiedPlayer, boolean register) {
        String key = register ? "register-message" : "login-message";
        proxiedPlayer.sendMessage(TextUtil.color(this.main.getConfigManager().getMessage(key)));
    }

    /**
     * Membership uses the list's contains, so it depends on Player equality.
     */
    public boolean exist(Player proxiedPlayer) {
        return this.proxiedPlayers.contains(proxiedPlayer);
    }

    public void remove(Player proxiedPlayer) {
        this.proxiedPlayers.remove(proxiedPlayer);
    }

    public void add(Player proxiedPlayer) {
        User user = this.userCache.getUser(proxiedPlayer.getUsername());

        // The login-time setting is parsed as seconds. Any value that is not a number, such as an
        // empty string, falls back to 60.
        String timeString = this.main.getConfigManager().getMessage("login-time");
        long seconds;
        try {
            seconds = Long.parseLong(timeString);
        } catch (NumberFormatException e) {
            seconds = 60L;
        }

        // Deadline on the same millisecond scale that run divides back by 1000. For example, 60
        // seconds gives now + 60,000.
        user.setLoginTime(this.timeAPI.getTime() + (seconds * 1000L));
        this.proxiedPlayers.add(proxiedPlayer);
    }

    public void sendTitle(Player player, boolean register, int time) {
        String titleText = register ? this.main.getConfigManager().getMessage("register-title") : this.main.getConfigManager().getMessage("login-title");
        // The subtitle is the seconds left. The title fades in over 9 ticks, stays for 20 and
        // fades out over 5, so each one-second refresh overlaps the previous title.
        Title title = Title.title(TextUtil.color(titleText), TextUtil.color(String.valueOf(time)), Title.Times.times(Ticks.duration(9L), Ticks.duration(20L), Ticks.duration(5L)));
        player.showTitle(title);
    }

    /**
     * Chooses the register or login action-bar template. The string returned is that template with
     * {TIME} replaced by the given seconds.
     */
    public String getActionbar(boolean register, long time) {
        String template = register ? this.main.getConfigManager().getMessage("actionbar-register") : this.main.getConfigManager().getMessage("actionbar-login");
        
        // Parses the same login-time setting as add, here as an int, with the same fallback of 60.
        String timeString = this.main.getConfigManager().getMessage("login-time");
        int loginSeconds;
        try {
            loginSeconds = Integer.parseInt(timeString);
        } catch (NumberFormatException e) {
            loginSeconds = 60;
        }
        
        StringBuilder build = new StringBuilder();
        build.append("&r&c");
        long remainingHearts = time;
        while (remainingHearts > 0L) {
            remainingHearts -= 1L;
            build.append("\u2764");
        }
        build.append("&a");
        long elapsedHearts = loginSeconds - time;
        while (elapsedHearts > 0L) {
            elapsedHearts -= 1L;
            build.append("\u2764");
        }
        
        return template.replace("{TIME}", String.valueOf(time));
    }
}
