// Stand-in for the Velocity proxy: only the API members that LimboAuth calls.
package com.velocitypowered.api.command;

public interface CommandManager {

    void register(String alias, Command command, String... otherAliases);

    void unregister(String alias);
}
