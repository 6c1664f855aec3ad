/*
 * Adapts Velocity's SimpleCommand so that subclasses receive the command source and argument array
 * directly instead of the Invocation object.
 */
package uniquecode.proxy.essential.command;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;

public abstract class RatelimitedCommand implements SimpleCommand {


    @Override
    public final void execute(Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();

        this.execute(source, args);
    }

    protected abstract void execute(CommandSource source, String[] args);


}
