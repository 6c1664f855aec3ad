// Stand-in for the Velocity proxy: only the API members that LimboAuth calls.
package com.velocitypowered.api.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

public interface CommandSource {

    void sendMessage(Component message);

    void sendActionBar(Component message);

    void showTitle(Title title);

    boolean hasPermission(String permission);
}
