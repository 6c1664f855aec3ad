// Stand-in for the Velocity proxy: only the API members that LimboAuth calls.
package com.velocitypowered.api.proxy;

import java.util.concurrent.CompletableFuture;

public interface ConnectionRequestBuilder {

    CompletableFuture<Result> connect();

    void fireAndForget();

    interface Result {

        boolean isSuccessful();
    }
}
