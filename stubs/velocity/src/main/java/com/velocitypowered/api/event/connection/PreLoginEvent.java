// Stand-in for the Velocity proxy: only the API members that LimboAuth calls.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.InboundConnection;

import net.kyori.adventure.text.Component;

public final class PreLoginEvent {

    private final InboundConnection connection;
    private final String username;
    /**
     * The default here is forced offline mode; Velocity's event starts with allowed(), which
     * leaves the proxy's own online-mode setting in force.
     */
    private PreLoginComponentResult result = PreLoginComponentResult.forceOfflineMode();

    public PreLoginEvent(InboundConnection connection, String username) {
        this.connection = connection;
        this.username = username;
    }

    public InboundConnection getConnection() {
        return connection;
    }

    public String getUsername() {
        return username;
    }

    public PreLoginComponentResult getResult() {
        return result;
    }

    public void setResult(PreLoginComponentResult result) {
        this.result = result;
    }

    public static final class PreLoginComponentResult {

        private final Component reason;
        private final boolean onlineMode;

        private PreLoginComponentResult(Component reason, boolean onlineMode) {
            this.reason = reason;
            this.onlineMode = onlineMode;
        }

        public static PreLoginComponentResult denied(Component reason) {
            return new PreLoginComponentResult(reason, false);
        }

        public static PreLoginComponentResult forceOnlineMode() {
            return new PreLoginComponentResult(null, true);
        }

        public static PreLoginComponentResult forceOfflineMode() {
            return new PreLoginComponentResult(null, false);
        }

        public Component getReason() {
            return reason;
        }

        public boolean isOnlineModeAllowed() {
            return onlineMode;
        }
    }
}
