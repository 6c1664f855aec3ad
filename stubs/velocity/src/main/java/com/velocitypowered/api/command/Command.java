// Stand-in for the Velocity proxy: only the API members that LimboAuth calls.
package com.velocitypowered.api.command;

public interface Command {
}
