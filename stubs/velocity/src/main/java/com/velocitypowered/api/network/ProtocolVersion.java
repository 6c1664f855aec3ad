// Stand-in for the Velocity proxy: only the API members that LimboAuth calls.
package com.velocitypowered.api.network;

public final class ProtocolVersion {

    private final int protocol;

    public ProtocolVersion(int protocol) {
        this.protocol = protocol;
    }

    public int getProtocol() {
        return protocol;
    }
}
