// Stand-in for the Velocity proxy: only the API members that LimboAuth calls.
package com.velocitypowered.api.command;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface SimpleCommand extends Command {

    void execute(Invocation invocation);

    default List<String> suggest(Invocation invocation) {
        return List.of();
    }

    default CompletableFuture<List<String>> suggestAsync(Invocation invocation) {
        return CompletableFuture.completedFuture(suggest(invocation));
    }

    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    /**
     * Velocity's Invocation also offers alias(); this stub's does not.
     */
    interface Invocation {

        CommandSource source();

        String[] arguments();
    }
}
