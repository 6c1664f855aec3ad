/*
 * On every proxy disconnect, removes the player from the queue, ping, connect and login tasks, so
 * none of them keeps acting on the departed player. The constructor fetches these tasks from Main
 * and registers the listener.
 */
package uniquecode.proxy.essential.structure.listener.player;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.proxy.Player;

import uniquecode.proxy.Main;
import uniquecode.proxy.essential.runnable.ConnectRunnable;
import uniquecode.proxy.essential.runnable.LoginRunnable;
import uniquecode.proxy.essential.runnable.PingRunnable;
import uniquecode.proxy.essential.runnable.QueueRunnable;

public class PlayerDisconnectListener {
    Main main;
    QueueRunnable queueRunnable;
    PingRunnable pingRunnable;
    ConnectRunnable connectRunnable;
    LoginRunnable loginRunnable;


    public PlayerDisconnectListener(Main main){
        this.main  = main;
        queueRunnable = main.getQueueRunnable();
        pingRunnable = main.getPingRunnable();
        connectRunnable = main.getConnectRunnable();
        loginRunnable = main.getLoginRunnable();
        this.main.getServer().getEventManager().register(this.main, this);

    }

    @Subscribe
    public void onPlayerDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();

        // Each task is skipped when Main returned null for it at construction. The references are
        // captured only once, so a task replaced on Main later is not seen here.
        if (queueRunnable != null) {
            queueRunnable.remove(player);
        }

        if (pingRunnable != null) {
            pingRunnable.remove(player);
        }

        if (connectRunnable != null) {
            connectRunnable.remove(player);
        }

        if (loginRunnable != null) {
            loginRunnable.remove(player);
        }
    }
}
