// Stand-in for the Velocity proxy: the host's part. It keeps the servers named on its command line
// (the first is where joining players land) and the players, dispatches events to @Subscribe methods,
// runs commands by alias and scheduled tasks, loads the plugins in plugins/ as Velocity loads them,
// and reads console lines from standard input. Everything runs on one proxy thread.
package standin.velocity;

import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

public class StandInProxy implements ProxyServer, CommandManager, EventManager, Scheduler {

    private final Map<String, RegisteredServer> servers = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService proxyThread = Executors.newSingleThreadScheduledExecutor();
    private final StandInSource console = new StandInSource("console", true);

    public StandInProxy(String... serverNames) {
        for (String name : serverNames) {
            servers.put(name.toLowerCase(), new StandInServer(this, name));
        }
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(args);
        List<ClassLoader> plugins = new ArrayList<>();
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(Path.of("plugins"), "*.jar")) {
            for (Path jar : jars) {
                plugins.add(new URLClassLoader(new URL[]{jar.toUri().toURL()}, StandInProxy.class.getClassLoader()));
            }
        }
        proxy.start(plugins.toArray(ClassLoader[]::new));

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            proxy.run(line);
        }
        proxy.stop();
        System.exit(0);
    }

    /** Builds each plugin named by the velocity-plugin.json its loader holds, then sends ProxyInitializeEvent. */
    public void start(ClassLoader... plugins) {
        call(() -> {
            for (ClassLoader loader : plugins) {
                String description;
                try (InputStream in = loader.getResourceAsStream("velocity-plugin.json")) {
                    description = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                Path dataDirectory = Path.of("plugins", field(description, "id"));
                Constructor<?> constructor = Class.forName(field(description, "main"), true, loader).getConstructors()[0];
                // Only ProxyServer and Path parameters are filled, and any other parameter gets
                // null; the first public constructor is used whichever it is. Velocity instead
                // injects all parameters through Guice into the @Inject constructor.
                Object[] arguments = Arrays.stream(constructor.getParameterTypes())
                        .map(type -> type == Path.class ? dataDirectory : type == ProxyServer.class ? this : null)
                        .toArray();
                Object plugin = constructor.newInstance(arguments);
                register(plugin, plugin);
            }
            fire(new ProxyInitializeEvent());
            return null;
        });
    }

    /** Sends ProxyShutdownEvent and ends the proxy thread with its tasks. */
    public void stop() {
        call(() -> {
            fire(new ProxyShutdownEvent());
            return null;
        });
        proxyThread.shutdownNow();
    }

    /** Runs one console line on the proxy thread. */
    public void run(String line) {
        call(() -> {
            try {
                handle(line.trim().split("\\s+"), line.trim());
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
            return null;
        });
    }

    private void handle(String[] words, String line) {
        switch (words[0]) {
            case "" -> { }
            case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1",
                    words.length > 3 ? Integer.parseInt(words[3]) : 769, words.length > 4 ? Long.parseLong(words[4]) : 50L);
            case "move" -> player(words[1]).connect(getServer(words[2]).orElseThrow());
            case "kick" -> kick(player(words[1]));
            case "quit" -> quit(player(words[1]));
            default -> {
                if (words[0].startsWith("/")) {
                    command(console, line.substring(1));
                } else {
                    command(player(words[0]), line.substring(words[0].length()).trim().replaceFirst("^/", ""));
                }
            }
        }
    }

    private void join(String name, String ip, int protocol, long ping) {
        StandInPlayer player = new StandInPlayer(this, name, new InetSocketAddress(ip, 0), new ProtocolVersion(protocol), ping);
        PreLoginEvent preLogin = new PreLoginEvent(player, name);
        fire(preLogin);
        PreLoginEvent.PreLoginComponentResult result = preLogin.getResult();
        if (result.getReason() != null) {
            player.print("refused: " + StandInSource.plain(result.getReason()));
            return;
        }
        player.print("let in (" + (result.isOnlineModeAllowed() ? "online" : "offline") + " mode)");
        players.put(name.toLowerCase(), player);
        // Neither LoginEvent nor PlayerChooseInitialServerEvent is fired; Velocity fires both, and
        // the first listed server is used only when no PostLoginEvent listener has already moved
        // the player.
        fire(new PostLoginEvent(player));
        if (player.getCurrentServer().isEmpty()) {
            player.connect(servers.values().iterator().next());
        }
    }

    private void kick(StandInPlayer player) {
        RegisteredServer from = player.getCurrentServer().flatMap(connection -> getServer(connection.getServerInfo().getName())).orElseThrow();
        KickedFromServerEvent event = new KickedFromServerEvent(player, from);
        fire(event);
        if (event.getResult() instanceof KickedFromServerEvent.RedirectPlayer redirect) {
            player.connect(redirect.getServer());
        } else {
            player.disconnect(Component.text("kicked from " + from.getServerInfo().getName()));
        }
    }

    /** The player leaves the proxy's list, then DisconnectEvent is sent. */
    void quit(StandInPlayer player) {
        if (players.remove(player.getUsername().toLowerCase(), player)) {
            fire(new DisconnectEvent(player));
        }
    }

    boolean isOnline(StandInPlayer player) {
        return players.get(player.getUsername().toLowerCase()) == player;
    }

    Collection<StandInPlayer> players() {
        return players.values();
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(name.toLowerCase());
        if (player == null) {
            throw new IllegalArgumentException("unknown player " + name);
        }
        return player;
    }

    private void command(CommandSource source, String commandLine) {
        CommandExecuteEvent event = new CommandExecuteEvent(source, commandLine);
        fire(event);
        if (!event.getResult().isAllowed()) {
            return;
        }
        String[] words = commandLine.trim().split("\\s+");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) {
            source.sendMessage(Component.text("unknown command"));
            return;
        }
        ((SimpleCommand) command).execute(new Invocation(source, Arrays.copyOfRange(words, 1, words.length)));
    }

    /**
     * Listeners are called at once on the calling thread in registration order, and a throwing
     * listener does not stop the rest; Velocity orders handlers by their PostOrder and runs them
     * asynchronously.
     */
    void fire(Object event) {
        for (Listener listener : listeners) {
            if (listener.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    listener.method.invoke(listener.target, event);
                } catch (InvocationTargetException e) {
                    e.getCause().printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private <T> T call(Callable<T> work) {
        try {
            return proxyThread.submit(work).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!matcher.find()) {
            throw new IllegalArgumentException("velocity-plugin.json has no " + name);
        }
        return matcher.group(1);
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public EventManager getEventManager() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name.toLowerCase()));
    }

    @Override
    public Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(players.get(username.toLowerCase()));
    }

    @Override
    public Optional<Player> getPlayer(UUID uniqueId) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(uniqueId)).map(Player.class::cast).findFirst();
    }

    @Override
    public void register(String alias, Command command, String... otherAliases) {
        commands.put(alias.toLowerCase(), command);
        for (String other : otherAliases) {
            commands.put(other.toLowerCase(), command);
        }
    }

    @Override
    public void unregister(String alias) {
        commands.remove(alias.toLowerCase());
    }

    @Override
    public void register(Object plugin, Object listener) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1) {
                listeners.add(new Listener(listener, method));
            }
        }
    }

    @Override
    public TaskBuilder buildTask(Object plugin, Runnable runnable) {
        return new TaskBuilder() {
            private long delay;
            private long repeat;

            @Override
            public TaskBuilder delay(long time, TimeUnit unit) {
                delay = unit.toMillis(time);
                return this;
            }

            @Override
            public TaskBuilder repeat(long time, TimeUnit unit) {
                repeat = unit.toMillis(time);
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                Runnable task = () -> {
                    try {
                        runnable.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                };
                // Every task runs on the one proxy thread alongside events and console lines, so a
                // slow task delays them; Velocity runs scheduled tasks on its own thread pool.
                if (repeat > 0) {
                    proxyThread.scheduleAtFixedRate(task, delay, repeat, TimeUnit.MILLISECONDS);
                } else {
                    proxyThread.schedule(task, delay, TimeUnit.MILLISECONDS);
                }
                // The returned task has no link to the scheduled work, whereas Velocity's
                // ScheduledTask can cancel it.
                return new ScheduledTask() { };
            }
        };
    }

    private record Listener(Object target, Method method) {
    }

    private record Invocation(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }
}
