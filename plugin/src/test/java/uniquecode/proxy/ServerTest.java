/*
 * Checks which commands a player may use in limbo and elsewhere, and the ping report and queue
 * after registering. It also checks the return through limbo and the queue after a kick from a
 * game server, and that quitting stops all output to that player.
 */
package uniquecode.proxy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class ServerTest extends PluginTestBase {

    @Test
    void commandFilterOnTheAuthServerAndElsewhere() throws Exception {
        joinTwice("Steve");
        // Before login, /server is blocked, while the /reg alias still registers Steve.
        send("Steve /server lobby", "Steve /reg haslo1 haslo1");
        await("[Steve] chat: Najpierw sie zaloguj! Uzyj /login");
        await("[Steve] chat: Zarejestrowano pomyslnie!");
        await("[Steve] -> lobby");
        // After login, /login is refused as already done, and /hub is not a command at all.
        send("Steve /login haslo1", "Steve /hub");
        await("[Steve] chat: Jestes juz zalogowany!");
        await("[Steve] chat: unknown command");

        send("join Ala");
        await("[Ala] disconnected");
        Thread.sleep(100);
        // The 300 here reappears as the reported ping.
        send("join Ala 127.0.0.1 769 300", "Ala /register haslo1 haslo1");
        await("[Ala] actionbar: Ping 300 - Niestabilne");
        send("move Ala lobby", "Ala /server tryb1");
        await("[Ala] chat: Nie mozesz teraz uzyc tej komendy!");
    }

    @Test
    void kickFromAGameServerGoesBackThroughTheQueueAndQuitLeavesTheQueues() throws Exception {
        registered("Steve");
        send("move Steve tryb1", "kick Steve");
        await("[Steve] -> limbo");
        await("[Steve] title: Kolejka");
        await("[Steve] -> lobby");

        List<String> log = new CopyOnWriteArrayList<>();
        // Collects the plugin logger's messages in a thread-safe list.
        Logger.getLogger("limboauth").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        send("move Steve tryb1", "quit Steve");
        // This is checked without waiting, so the message must be logged while the quit line is
        // handled.
        assertTrue(log.contains("Steve offline, skipping queue"));

        joinTwice("Ala");
        send("quit Ala");
        // Output after Ala quits is watched for 1.5 seconds, and nothing may still be addressed to
        // her.
        int quit = printed().length();
        Thread.sleep(1500);
        assertFalse(printed().substring(quit).contains("[Ala]"));
    }
}
