// Stand-in for the Velocity proxy: only the API members that LimboAuth calls.
package com.velocitypowered.api.event;

public interface EventManager {

    void register(Object plugin, Object listener);
}
