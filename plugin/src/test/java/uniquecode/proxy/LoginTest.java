/*
 * Covers joining and logging in. That means the checks that refuse a connection before login, and
 * the first join that creates a non-premium account and kicks. It also means the second join into
 * limbo with register prompts, the login-time limit, and registration through the ping check and
 * queue. Last come the wrong-password lockout and the password rules shared by register,
 * changepassword and the admin command.
 */
package uniquecode.proxy;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class LoginTest extends PluginTestBase {

    @Test
    void preLoginChecks() throws Exception {
        // The third join argument here draws the unsupported-version refusal, and the '!' in
        // Bad!Name draws the forbidden-characters one.
        send("join Steve 127.0.0.1 5", "join Bad!Name");
        await("[Steve] refused: Twoja wersja Minecrafta nie jest obslugiwana!");
        await("[Bad!Name] refused: Twoj nick zawiera niedozwolone znaki!");

        send("join Ala 10.0.0.2", "join Ola 10.0.0.2", "join Ela 10.0.0.2", "join Iza 10.0.0.2");
        await("[Iza] refused: Osiagnieto limit kont na tym adresie IP (3)!");
        Thread.sleep(100);
        // A nick that matches a registered one except for case is refused and told the stored
        // spelling.
        send("join ala 10.0.0.2");
        await("[ala] refused: Zarejestrowany nick ma inna wielkosc liter! Wejdz jako Ala");

        // Ola's first rejoin goes to limbo, and the second, sent at once, is refused as too fast.
        // After 7.1 seconds the cooldown is over, but the first connection is still on, so the
        // nick is refused as already online.
        send("join Ola 10.0.0.2", "join Ola 10.0.0.2");
        await("[Ola] -> limbo");
        await("[Ola] refused: Laczysz sie zbyt szybko!");
        Thread.sleep(7100);
        send("join Ola 10.0.0.2");
        await("[Ola] refused: Gracz o tym nicku jest juz na serwerze!");

        send("join Steve");
        await("[Steve] let in (offline mode)");
        awaitValue("SELECT COUNT(*) FROM auth_user WHERE name = 'Steve'", "1");
    }

    @Test
    void firstJoinWritesAccountAndNextJoinQueuesLogin() throws Exception {
        send("join Steve");
        await("[Steve] disconnected: Twoje konto zostalo utworzone jako NO-PREMIUM!");
        awaitValue("SELECT CONCAT(premiumStatus, ' ', password) FROM auth_user WHERE name = 'Steve'", "false none");
        awaitValue("SELECT ip FROM auth_ips WHERE name = 'steve'", "127.0.0.1");

        Thread.sleep(100);
        send("join Steve 10.0.0.9");
        await("[Steve] -> limbo");
        awaitValue("SELECT GROUP_CONCAT(ip) FROM auth_ips WHERE name = 'steve'", "10.0.0.9");
        await("[Steve] title: Rejestracja");
        await("[Steve] actionbar: Pozostalo");
        await("[Steve] chat: Zarejestruj sie: /register <haslo> <haslo>");
    }

    @Test
    void loginQueueKicksWhenLoginTimeRunsOut() throws Exception {
        Path config = DATA.resolve("config.yml");
        // Cuts login-time from 60 to 2 in the config written at startup; the restart makes the
        // plugin read the new value.
        Files.writeString(config, Files.readString(config).replace("login-time: 60", "login-time: 2"));
        restart();

        joinTwice("Steve");
        await("[Steve] disconnected: Czas na rejestracje minal!");
    }

    @Test
    void registerStoresHashAndGoesThroughPingCheckAndQueueToLobby() throws Exception {
        joinTwice("Steve");
        send("Steve /register haslo1 haslo1");
        await("[Steve] chat: Zarejestrowano pomyslnie!");
        // With no ping given on join, the check shows 50 as stable; ServerTest shows 300 as
        // unstable.
        await("[Steve] actionbar: Ping 50 - Stabilne");
        await("[Steve] title: Kolejka | Twoja pozycja w kolejce: 1");
        await("[Steve] -> lobby");
        awaitValue("SELECT password FROM auth_user WHERE name = 'Steve'", HASLO1_HASH);
    }

    @Test
    void loginLetsTheRightPasswordOnAndKicksRepeatedWrongOnes() throws Exception {
        registered("Ala");
        registered("Ola");
        send("quit Ala", "quit Ola");
        Thread.sleep(7000);
        send("join Ala", "join Ola");

        send("Ola /l haslo1");
        await("[Ola] chat: Zalogowano pomyslnie!");
        await("[Ola] -> lobby");

        send("Ala /login zle123");
        await("[Ala] chat: Nieprawidlowe haslo!");
        // Four wrong passwords in all end in a kick with a one-minute lockout. A rejoin after the
        // cooldown is still refused and told when the lockout ends.
        send("Ala /login zle123", "Ala /login zle123", "Ala /login zle123");
        await("[Ala] disconnected: Zbyt wiele blednych hasel! Sprobuj ponownie za minute.");
        Thread.sleep(7000);
        send("join Ala");
        await("[Ala] refused: Zbyt wiele blednych hasel! Sprobuj ponownie o");
        assertFalse(printed().contains("Brak wiadomości"));
    }

    @Test
    void passwordRulesOfRegisterChangePasswordAndAdmin() throws Exception {
        String tooLong = "a".repeat(33);
        joinTwice("Steve");
        // On length, abcd (4) and later abcde (5) are too short, haslo1 (6) passes, and 33
        // characters are too long. Each faulty attempt gets its own message, in send order.
        send("Steve /register abcd abcd", "Steve /register " + tooLong + " " + tooLong,
                "Steve /register has!o1 has!o1", "Steve /register haslo1 haslo2", "Steve /register haslo1 haslo1");
        await("[Steve] chat: Haslo jest zbyt krotkie!");
        await("[Steve] chat: Haslo jest za dlugie!");
        await("[Steve] chat: Haslo zawiera niedozwolone znaki!");
        await("[Steve] chat: Podane hasla sie roznia!");
        await("[Steve] -> lobby");

        send("Steve /changepassword haslo1 has!o12", "Steve /changepassword haslo1 abcde",
                "Steve /changepassword haslo1 " + tooLong);
        await("[Steve] chat: Nowe haslo zawiera niedozwolone znaki!");
        await("[Steve] chat: Nowe haslo jest zbyt krotkie!");
        await("[Steve] chat: Nowe haslo jest za dlugie!");

        send("/auth zmienhaslo Steve abcde", "/auth zmienhaslo Steve " + tooLong, "/auth zmienhaslo Steve has!o12");
        await("[console] chat: Blad: Haslo jest zbyt krotkie");
        await("[console] chat: Blad: Haslo jest za dlugie");
        await("[console] chat: Blad: Haslo zawiera niedozwolone znaki");
        // None of the rejected changes reached the database, so the hash is still haslo1's.
        awaitValue("SELECT password FROM auth_user WHERE name = 'Steve'", HASLO1_HASH);
    }
}
