/*
 * Checks the connection quality of players listed by UUID. Once a second each UUID is looked up on
 * the proxy and the player's ping is shown in the action bar. Players who are gone, premium users
 * and players at or under 200 ms are removed from the list. Only the last group is handed to the
 * queue runnable. Players above 200 ms are shown a red warning and stay listed, so they are
 * checked again on the next tick.
 */
package uniquecode.proxy.essential.runnable;

import com.velocitypowered.api.proxy.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import uniquecode.proxy.Main;
import uniquecode.proxy.essential.structure.user.User;
import uniquecode.proxy.essential.structure.user.UserCache;

public class PingRunnable {
    private final Main main;
    /**
     * Holds UUIDs rather than Player objects, so each tick's getPlayer lookup reveals who has
     * disconnected.
     */
    private final List<UUID> proxiedPlayers;

    public PingRunnable(Main main) {
        this.main = main;
        this.proxiedPlayers = new CopyOnWriteArrayList<>();
        this.main.setPingRunnable(this);
        this.run();
    }

    public void run() {
        this.main.getServer().getScheduler().buildTask(this.main, () -> {
            if (this.proxiedPlayers.isEmpty()) {
                return;
            }

            UserCache userCache = this.main.getUserCache();
            // Removals are gathered here and applied in one removeAll after the loop, while the
            // loop runs over the list's snapshot.
            List<UUID> toRemove = new ArrayList<>();

            for (UUID uuid : this.proxiedPlayers) {
                Optional<Player> optionalPlayer = this.main.getServer().getPlayer(uuid);
                if (optionalPlayer.isEmpty()) {
                    toRemove.add(uuid);
                    continue;
                }

                Player player = optionalPlayer.get();
                long ping = player.getPing();
                User user = userCache.getUser(player.getUsername());

                // Premium users get the green message and leave the list, but are not added to the
                // queue here.
                if (user.getPremiumStatus()) {
                    player.sendActionBar(Component.text("Ping " + ping)
                            .color(TextColor.fromHexString("#00FF00"))
                            .append(Component.text(" - Stabilne połączenie internetowe")
                                    .color(TextColor.fromHexString("#00FF00"))));
                    toRemove.add(uuid);
                    continue;
                }

                // The threshold is strict: a ping of 250 shows red and the player stays, while a
                // ping of exactly 200 falls through to green and is queued.
                if (ping > 200L) {
                    player.sendActionBar(Component.text(String.format("Ping %d", ping))
                            .color(TextColor.fromHexString("#FF0000"))
                            .append(Component.text(" - Niestabilne połączenie internetowe")
                                    .color(TextColor.fromHexString("#FF0000"))));
                    continue;
                }

                player.sendActionBar(Component.text(String.format("Ping %d", ping))
                        .color(TextColor.fromHexString("#00FF00"))
                        .append(Component.text(" - Stabilne połączenie internetowe")
                                .color(TextColor.fromHexString("#00FF00"))));
                toRemove.add(uuid);
                this.main.getQueueRunnable().add(player);
            }

            this.proxiedPlayers.removeAll(toRemove);
        }).repeat(1L, TimeUnit.SECONDS).schedule();
    }

    public boolean exist(Player player) {
        return this.proxiedPlayers.contains(player.getUniqueId());
    }

    public void remove(Player player) {
        this.proxiedPlayers.remove(player.getUniqueId());
    }

    /**
     * Checks membership first, so a player added twice still holds one entry.
     */
    public void add(Player player) {
        if (!this.proxiedPlayers.contains(player.getUniqueId())) {
            this.proxiedPlayers.add(player.getUniqueId());
        }
    }
}
