package uniquecode.proxy;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

import uniquecode.proxy.database.structure.Database;
import uniquecode.proxy.util.PremiumUtil;

class AccountTest extends PluginTestBase {

    @Test
    void premiumNeedsAPaidAccountAndTheNextJoinGoesOnlineStraightToLobby() throws Exception {
        registered("Steve");
        send("Steve /premium haslo1");
        await("[Steve] chat: Nie znaleziono konta PREMIUM o tym nicku!");

        // Mojang's profile API, here a local server that knows Steve as a paid account
        HttpServer mojang = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A request for /Steve gets status 200 and no body (length -1); any other path gets the
        // JDK server's default 404.
        mojang.createContext("/Steve", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        mojang.start();
        // Database.INSTANCE's main field leads to the Main whose PremiumUtil url is replaced;
        // setAccessible permits the access whatever the fields' modifiers.
        Field main = Database.class.getDeclaredField("main");
        Field url = PremiumUtil.class.getDeclaredField("url");
        main.setAccessible(true);
        url.setAccessible(true);
        url.set(((Main) main.get(Database.INSTANCE)).getPremiumUtil(), "http://localhost:" + mojang.getAddress().getPort() + "/");
        send("Steve /premium haslo1");
        // Success is awaited only after the server stops, so the lookup must have been made while
        // the server was still running.
        mojang.stop(0);
        await("[Steve] chat: Ustawiono status PREMIUM!");
        awaitValue("SELECT premiumStatus FROM auth_user WHERE name = 'Steve'", "true");

        send("quit Steve");
        // Waits out the reconnect cooldown that LoginTest shows refusing an immediate rejoin.
        Thread.sleep(7000);
        send("join Steve");
        await("[Steve] let in (online mode)");
        await("[Steve] chat: Zalogowano automatycznie jako gracz PREMIUM!");
        await("[Steve] -> lobby");
        String online = printed();
        // The search starts at the first online-mode line, so a premium join must reach the lobby
        // without passing through limbo.
        assertFalse(online.substring(online.indexOf("(online mode)")).contains("[Steve] -> limbo"));
    }

    @Test
    void changePasswordChecksTheOldOneAndStoresTheNewHash() throws Exception {
        registered("Steve");
        send("Steve /changepassword zle123 nowe123");
        await("[Steve] chat: Stare haslo jest nieprawidlowe!");
        send("Steve /changepassword haslo1 nowe123");
        await("[Steve] chat: Haslo zostalo zmienione!");
        awaitValue("SELECT password FROM auth_user WHERE name = 'Steve'", NOWE123_HASH);
    }

    @Test
    void authAdminCommands() throws Exception {
        send("join Steve");
        awaitValue("SELECT COUNT(*) FROM auth_user", "1");
        send("/auth premium Steve info", "/auth premium Steve on");
        await("[console] chat: Gracz posiada status: NO-PREMIUM");
        await("[console] chat: Ustawiono dla gracza status: PREMIUM");
        awaitValue("SELECT premiumStatus FROM auth_user", "true");
        send("/auth premium Steve off");
        await("[console] chat: Ustawiono dla gracza status: NO-PREMIUM");
        awaitValue("SELECT premiumStatus FROM auth_user", "false");

        send("/auth zmienhaslo Steve nowe123");
        await("[console] chat: Haslo gracza zostalo pomyslnie zmienione");
        awaitValue("SELECT password FROM auth_user", NOWE123_HASH);
        send("/auth unregister Steve");
        await("[console] chat: Haslo gracza zostalo usuniete");
        // Unregister resets the password to none, the same value a new account starts with.
        awaitValue("SELECT password FROM auth_user", "none");

        // Three accounts fill this IP's limit of three, so Iza is refused. The listing shows the
        // stored nicks lower-cased and alphabetical, not in the join order Ala, Ola, Ela.
        send("join Ala 10.0.0.3", "join Ola 10.0.0.3", "join Ela 10.0.0.3", "join Iza 10.0.0.3", "/auth alts Ola");
        await("[Iza] refused: Osiagnieto limit kont");
        await("[console] chat: Konta na adresie IP 10.0.0.3 (3):");
        await("[console] chat: ala, ela, ola");
        send("/auth limit Iza 4", "join Iza 10.0.0.3");
        await("[console] chat: Ustawiono limit 4 kont dla gracza Iza");
        await("[Iza] let in (offline mode)");
        awaitValue("SELECT account_limit FROM auth_limits WHERE name = 'iza'", "4");
        send("/auth limit Iza remove");
        awaitValue("SELECT COUNT(*) FROM auth_limits", "0");

        send("/auth reload", "join Steve", "move Steve lobby", "Steve /auth reload");
        await("[console] chat: Konfiguracja zostala przeladowana!");
        await("[Steve] chat: Nie posiadasz uprawnien do tej komendy");
    }
}
