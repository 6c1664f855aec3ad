/*
 * Counts wrong password attempts for one User, using a window that is pushed 30 seconds past each
 * attempt. Once the count reaches three the player is kicked and the user gets a one-minute login
 * cooldown.
 */
package uniquecode.proxy.essential.structure.password;

import com.velocitypowered.api.proxy.Player;

import uniquecode.proxy.Main;
import uniquecode.proxy.api.TimeAPI;
import uniquecode.proxy.essential.structure.user.User;
import uniquecode.proxy.util.TextUtil;

public class Password {
    private final Main main;
    private final TimeAPI timeAPI;
    private final User user;
    /**
     * Deadline of the current attempt window, in the same milliseconds as TimeAPI; it starts at
     * construction time.
     */
    private Long time;
    private Integer amount;

    public Password(Main main, User user) {
        this.main = main;
        this.timeAPI = main.getTimeAPI();
        this.amount = 0;
        this.time = timeAPI.getTime();
        this.user = user;
    }



    /**
     * Returns false when the player was kicked and true otherwise. Trace: the first attempt finds
     * the window expired and sets amount to 0. Each later attempt within 30s of the previous one
     * adds 1, so the fourth such attempt reaches 3 and kicks.
     */
    public boolean wrong(Player proxiedPlayer) {

        if (time > timeAPI.getTime()) {
            amount++;
        } else amount = 0;

        if (amount >= 3) {
            // The count resets, but the window is still extended, so attempts right after a kick
            // keep counting from 1.
            amount = 0;
            // Read back through User.canLogin, which refuses login until this moment has passed.
            user.setLogin_cooldown(timeAPI.getTime() + (60 * 1000L)); // 1 min
            String message = main.getConfigManager().getMessage("wrong-password-kick");
            proxiedPlayer.disconnect(TextUtil.color(message));
            time = (timeAPI.getTime() + (30 * 1000L));
            return false;
        }

        time = (timeAPI.getTime() + (30 * 1000L)); // 30 seconds
        return true;
    }
}
