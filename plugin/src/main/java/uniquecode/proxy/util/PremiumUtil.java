/*
 * Checks whether a nickname resolves to a Mojang profile by requesting the public profile lookup
 * endpoint with the name appended. Only an HTTP 200 response counts as true. The blocking variant
 * uses default timeouts. The async one runs through CompletableFuture.supplyAsync with five-second
 * connect and read timeouts. Both return false on any I/O failure.
 */
package uniquecode.proxy.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;

import uniquecode.proxy.Main;

public class PremiumUtil {

    Main main;
    String url;

    public PremiumUtil(Main main) {
        this.main = main;
        url = "https://api.mojang.com/users/profiles/minecraft/";
    }

    public boolean hasPaid(String nickname) {
        try {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url + nickname).openConnection();
            // getResponseCode sends the request; any status other than 200 gives false.
            boolean result = httpURLConnection.getResponseCode() == 200;
            httpURLConnection.disconnect();
            return result;
        } catch (IOException e) {
            return false;
        }
    }

    public CompletableFuture<Boolean> hasPaidAsync(String nickname) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url + nickname).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                boolean result = connection.getResponseCode() == 200;
                connection.disconnect();
                return result;
            } catch (IOException e) {
                return false;
            }
        });
    }
}
