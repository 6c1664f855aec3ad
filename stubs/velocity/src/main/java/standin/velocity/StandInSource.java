// Stand-in for the Velocity proxy: a command source that prints, as one plain-text line each,
// everything it is shown. The console holds every permission, a player none.
package standin.velocity;

import com.velocitypowered.api.command.CommandSource;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

class StandInSource implements CommandSource {

    protected final String name;
    private final boolean allPermissions;

    StandInSource(String name, boolean allPermissions) {
        this.name = name;
        this.allPermissions = allPermissions;
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    void print(String line) {
        System.out.println("[" + name + "] " + line);
    }

    @Override
    public void sendMessage(Component message) {
        print("chat: " + plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        print("actionbar: " + plain(message));
    }

    @Override
    public void showTitle(Title title) {
        print("title: " + plain(title.title()) + " | " + plain(title.subtitle()));
    }

    @Override
    public boolean hasPermission(String permission) {
        return allPermissions;
    }
}
