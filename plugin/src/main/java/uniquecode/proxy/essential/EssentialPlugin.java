/*
 * Sets up the proxy's login feature when enabled, all sharing one Main instance: it creates four
 * runnables, creates five listeners, and binds five commands on Velocity's CommandManager. The
 * runnables are kept in fields for other code to reach through the getters, which return null
 * until onEnable has run. onLoad and onDisable do nothing.
 */
package uniquecode.proxy.essential;

import com.velocitypowered.api.command.CommandManager;

import uniquecode.proxy.InitializerClass;
import uniquecode.proxy.Main;
import uniquecode.proxy.essential.command.admin.AuthCommand;
import uniquecode.proxy.essential.command.user.ChangepasswordCommand;
import uniquecode.proxy.essential.command.user.LoginCommand;
import uniquecode.proxy.essential.command.user.PremiumCommand;
import uniquecode.proxy.essential.command.user.RegisterCommand;
import uniquecode.proxy.essential.runnable.ConnectRunnable;
import uniquecode.proxy.essential.runnable.LoginRunnable;
import uniquecode.proxy.essential.runnable.PingRunnable;
import uniquecode.proxy.essential.runnable.QueueRunnable;
import uniquecode.proxy.essential.structure.listener.login.PostLoginListener;
import uniquecode.proxy.essential.structure.listener.login.PreLoginListener;
import uniquecode.proxy.essential.structure.listener.player.PlayerCommandListener;
import uniquecode.proxy.essential.structure.listener.player.PlayerDisconnectListener;
import uniquecode.proxy.essential.structure.listener.server.ServerKickListener;

public class EssentialPlugin implements InitializerClass {

    Main main;
    /**
     * Each runnable field is set only in onEnable; calling onEnable again replaces all four with
     * new instances.
     */
    QueueRunnable queueRunnable;
    PingRunnable pingRunnable;
    ConnectRunnable connectRunnable;
    LoginRunnable loginRunnable;

    public EssentialPlugin(Main main) {
        this.main = main;
    }

    @Override
    public void onLoad() {

    }

    @Override
    public void onEnable() {
        this.queueRunnable = new QueueRunnable(main);
        this.pingRunnable = new PingRunnable(main);
        this.connectRunnable = new ConnectRunnable(main);
        this.loginRunnable = new LoginRunnable(main);

        // The listener objects are built with the shared Main and no reference to them is kept
        // here.
        new PostLoginListener(main);
        new PreLoginListener(main);
        new PlayerCommandListener(main);
        new PlayerDisconnectListener(main);
        new ServerKickListener(main);

        CommandManager commandManager = main.getServer().getCommandManager();

        // Unbinding these five names first drops any command already bound to them, so the
        // commands bound below take their place.
        commandManager.unregister("login");
        commandManager.unregister("premium");
        commandManager.unregister("register");
        commandManager.unregister("auth");
        commandManager.unregister("changepassword");

        // Aliases after the command object give short forms, here "l" for login and "reg" for
        // register.
        commandManager.register("login", new LoginCommand(main), "l");
        commandManager.register("premium", new PremiumCommand(main));
        commandManager.register("register", new RegisterCommand(main), "reg");
        commandManager.register("auth", new AuthCommand(main));
        commandManager.register("changepassword", new ChangepasswordCommand(main));
    }

    @Override
    public void onDisable() {

    }

    public Main getMain() {
        return main;
    }

    /**
     * Returns the instance made by the most recent onEnable, or null before it.
     */
    public QueueRunnable getQueueRunnable() {
        return queueRunnable;
    }

    public PingRunnable getPingRunnable() {
        return pingRunnable;
    }

    public ConnectRunnable getConnectRunnable() {
        return connectRunnable;
    }

    public LoginRunnable getLoginRunnable() {
        return loginRunnable;
    }
}
