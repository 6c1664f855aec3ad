/*
 * Handles the admin command /auth, which lets a holder of the auth.admin permission inspect and
 * change other players' accounts. execute checks the permission first, then picks a handler by the
 * first argument, matched case-insensitively. It falls back to the help text when there is no
 * argument or an unknown one. Account handlers look the player up in the user cache by nick and
 * stop with an error when no user is found, while the alts and limit handlers go by name through
 * the IP manager instead. reload refreshes the configuration and rebuilds the IP manager's data.
 */
package uniquecode.proxy.essential.command.admin;

import com.velocitypowered.api.command.CommandSource;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import uniquecode.proxy.Main;
import uniquecode.proxy.api.TimeAPI;
import uniquecode.proxy.essential.command.RatelimitedCommand;
import uniquecode.proxy.essential.structure.ip.IPManager;
import uniquecode.proxy.essential.structure.user.User;
import uniquecode.proxy.essential.structure.user.UserCache;
import uniquecode.proxy.util.TextUtil;

public class AuthCommand extends RatelimitedCommand {

    /**
     * Services taken from Main once, at construction, and shared by all handlers.
     */
    Main main;
    TimeAPI timeAPI;
    UserCache userCache;
    IPManager ipManager;

    public AuthCommand(Main main) {
        this.main = main;
        this.timeAPI = main.getTimeAPI();
        this.userCache = main.getUserCache();
        this.ipManager = main.getIpManager();
    }


    @Override
    protected void execute(CommandSource source, String[] args) {

        // Checked before anything else, so a source without auth.admin never sees the help text or
        // reaches a handler.
        if (!source.hasPermission("auth.admin")) {
            source.sendMessage(TextUtil.color("&cNie posiadasz uprawnien do tej komendy"));
            return;
        }

        if (args.length < 1) {
            sendHelp(source);
            return;
        }

        // Each branch returns after its handler, so at most one subcommand runs; for example
        // "/auth PREMIUM x on" reaches handlePremium because the match ignores case.
        if (args[0].equalsIgnoreCase("premium")) {
            handlePremium(source, args);
            return;
        }

        if (args[0].equalsIgnoreCase("unregister")) {
            handleUnregister(source, args);
            return;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            handleReload(source);
            return;
        }

        if (args[0].equalsIgnoreCase("zmienhaslo")) {
            handleChangePassword(source, args);
            return;
        }

        if (args[0].equalsIgnoreCase("alts")) {
            handleAlts(source, args);
            return;
        }

        if (args[0].equalsIgnoreCase("limit")) {
            handleLimit(source, args);
            return;
        }

        sendHelp(source);
    }

    private void sendHelp(CommandSource source) {
        source.sendMessage(TextUtil.color(""));
        source.sendMessage(TextUtil.color("&7/auth premium <nick> <info/on/off>"));
        source.sendMessage(TextUtil.color("&7/auth zmienhaslo <nick> <nowehaslo>"));
        source.sendMessage(TextUtil.color("&7/auth unregister <nick>"));
        source.sendMessage(TextUtil.color("&7/auth alts <nick>"));
        source.sendMessage(TextUtil.color("&7/auth limit <nick> <ilosc/remove>"));
        source.sendMessage(TextUtil.color("&7/auth reload"));
        source.sendMessage(TextUtil.color(""));
    }

    /**
     * Runs in a fixed order: the configuration is reloaded first, then the IP manager is emptied
     * and refilled, with limits loaded before addresses.
     */
    private void handleReload(CommandSource source) {
        main.getConfigManager().reloadConfig();
        ipManager.clearCache();
        ipManager.loadAllLimits();
        ipManager.loadAllIPs();
        source.sendMessage(TextUtil.color("&aKonfiguracja zostala przeladowana!"));
    }

    /**
     * Expects args[1] as the nick and args[2] as info, on or off. on and off refuse a change that
     * would leave the status as it already is, and any other action word gets the usage message.
     */
    private void handlePremium(CommandSource source, String[] args) {
        if (args.length < 3) {
            source.sendMessage(TextUtil.color("&cPrawidlowe uzycie /auth premium <nick> <info/on/off>"));
            return;
        }

        User user = userCache.getUser(args[1]);
        if (user == null) {
            source.sendMessage(TextUtil.color("&4Blad: &cPodany gracz nie istnieje"));
            return;
        }

        if (args[2].equalsIgnoreCase("info")) {
            if (user.getPremiumStatus()) {
                source.sendMessage(TextUtil.color("&aGracz posiada status: &6PREMIUM"));
            } else {
                source.sendMessage(TextUtil.color("&aGracz posiada status: &cNO-PREMIUM"));
            }
            return;
        }

        if (args[2].equalsIgnoreCase("on")) {
            if (user.getPremiumStatus()) {
                source.sendMessage(TextUtil.color("&4Blad: &cGracz posiada juz status premium"));
                return;
            }

            user.setPremiumStatus(true);
            source.sendMessage(TextUtil.color("&aUstawiono dla gracza status: &6PREMIUM"));
            return;

        }

        if (args[2].equalsIgnoreCase("off")) {
            if (!user.getPremiumStatus()) {
                source.sendMessage(TextUtil.color("&4Blad: &cGracz posiada juz status no-premium"));
                return;
            }

            user.setPremiumStatus(false);
            source.sendMessage(TextUtil.color("&aUstawiono dla gracza status: &cNO-PREMIUM"));
            return;

        }

        source.sendMessage(TextUtil.color("&cPrawidlowe uzycie /auth premium <nick> <info/on/off>"));

    }

    /**
     * Premium accounts are refused; for any other account user.unregister() is called and the
     * source is told the password was removed.
     */
    private void handleUnregister(CommandSource source, String[] args) {
        if (args.length < 2) {
            source.sendMessage(TextUtil.color("&cPrawidlowe uzycie /auth unregister <nick>"));
            return;
        }

        User user = userCache.getUser(args[1]);
        if (user == null) {
            source.sendMessage(TextUtil.color("&4Blad: &cPodany gracz nie istnieje"));
            return;
        }

        if (user.getPremiumStatus()) {
            source.sendMessage(TextUtil.color("&4Blad: &cGracz posiada status PREMIUM"));
            return;
        }

        user.unregister();
        source.sendMessage(TextUtil.color("&aHaslo gracza zostalo usuniete"));
    }

    /**
     * Sets a new password for a non-premium player without asking for the old one. Accepted
     * lengths are 6 to 32 characters inclusive, so "abcde" fails as too short.
     */
    private void handleChangePassword(CommandSource source, String[] args) {
        if (args.length < 3) {
            source.sendMessage(TextUtil.color("&cPrawidlowe uzycie /auth zmienhaslo <nick> <nowehaslo>"));
            return;
        }

        User user = userCache.getUser(args[1]);
        if (user == null) {
            source.sendMessage(TextUtil.color("&4Blad: &cPodany gracz nie istnieje"));
            return;
        }

        if (user.getPremiumStatus()) {
            source.sendMessage(TextUtil.color("&4Blad: &cGracz posiada status PREMIUM"));
            return;
        }

        String password = args[2];

        if (password.length() < 6) {
            source.sendMessage(TextUtil.color("&4Blad: &cHaslo jest zbyt krotkie"));
            return;
        }

        if (password.length() > 32) {
            source.sendMessage(TextUtil.color("&4Blad: &cHaslo jest za dlugie"));
            return;
        }

        // find() passes when any part of the password matches the pattern from getUserName, not
        // necessarily the whole string.
        if (!main.getUserRegex().getUserName().matcher(password).find()) {
            source.sendMessage(TextUtil.color("&4Blad: &cHaslo zawiera niedozwolone znaki"));
            return;
        }

        // setPassword reports failure through its boolean result, and that failure is shown as a
        // hash problem.
        if (!user.setPassword(password)) {
            source.sendMessage(TextUtil.color("&4Blad: &cWystapil problem z hashem hasla."));
            return;
        }

        source.sendMessage(TextUtil.color("&aHaslo gracza zostalo pomyslnie zmienione"));
    }

    private void handleAlts(CommandSource source, String[] args) {
        if (args.length < 2) {
            source.sendMessage(TextUtil.color("&cPrawidlowe uzycie /auth alts <nick>"));
            return;
        }

        String targetName = args[1];
        // The nick is resolved directly through the IP manager, so no user-cache entry is needed;
        // a null address ends the command.
        String ip = ipManager.getIP(targetName);

        if (ip == null) {
            source.sendMessage(TextUtil.color("&cGracz &e" + targetName + " &cnie ma przypisanego adresu IP."));
            return;
        }

        List<String> alts = ipManager.getAccountsOnIP(ip);

        source.sendMessage(TextUtil.color(""));
        source.sendMessage(TextUtil.color("&7Konta na adresie IP &f" + ip + " &7(" + alts.size() + "):"));
        
        // Builds a comma-separated, colour-coded list: for accounts a and b the result is "&ea&7,
        // &eb", and an empty list leaves only "&e".
        StringBuilder altsList = new StringBuilder("&e");
        for (int i = 0; i < alts.size(); i++) {
            if (i > 0) altsList.append("&7, &e");
            altsList.append(alts.get(i));
        }
        source.sendMessage(TextUtil.color(altsList.toString()));
        source.sendMessage(TextUtil.color(""));
    }

    private void handleLimit(CommandSource source, String[] args) {
        if (args.length < 3) {
            source.sendMessage(TextUtil.color("&cPrawidlowe uzycie /auth limit <nick> <ilosc/remove>"));
            return;
        }

        String targetName = args[1];
        String limitArg = args[2];

        // remove is tested before parsing, so that word never reaches Integer.parseInt.
        if (limitArg.equalsIgnoreCase("remove")) {
            ipManager.removeLimit(targetName);
            source.sendMessage(TextUtil.color("&aUsunieto indywidualny limit kont dla gracza &e" + targetName));
            return;
        }

        try {
            // Values below 1 are rejected, and text that is not an integer or lies beyond the int
            // range throws NumberFormatException and gets the usage message. For example "3" sets
            // a limit of 3, while "0" is refused.
            int limit = Integer.parseInt(limitArg);
            if (limit < 1) {
                source.sendMessage(TextUtil.color("&cLimit musi byc wiekszy od 0"));
                return;
            }

            ipManager.setLimit(targetName, limit);
            source.sendMessage(TextUtil.color("&aUstawiono limit &e" + limit + " &akont dla gracza &e" + targetName));
        } catch (NumberFormatException e) {
            source.sendMessage(TextUtil.color("&cNieprawidlowa liczba. Uzyj /auth limit <nick> <ilosc/remove>"));
        }
    }

    /**
     * These overrides only delegate to SimpleCommand's default methods; the auth.admin permission
     * is enforced inside execute instead.
     */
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
