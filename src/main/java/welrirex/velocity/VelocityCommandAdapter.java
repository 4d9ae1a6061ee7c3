/*
 * Bridges Velocity's SimpleCommand to the shared BroadcastCommand: for both execution and tab
 * completion, the invocation's source is wrapped in a new VelocityCommandSource and its argument
 * array is passed along unchanged.
 */
package welrirex.velocity;

import com.velocitypowered.api.command.SimpleCommand;

import welrirex.command.BroadcastCommand;

import java.util.List;

public final class VelocityCommandAdapter implements SimpleCommand {

    private final BroadcastCommand command;

    public VelocityCommandAdapter(BroadcastCommand command) {
        this.command = command;
    }

    @Override
    public void execute(Invocation invocation) {
        command.dispatch(
                new VelocityCommandSource(invocation.source()),
                invocation.arguments());
    }

    @Override
    public List<String> suggest(Invocation invocation) {
        return command.suggest(
                new VelocityCommandSource(invocation.source()),
                invocation.arguments());
    }

    /**
     * Returning true means Velocity never hides or blocks the command for any source.
     */
    @Override
    public boolean hasPermission(Invocation invocation) {
        // Always allowed here; permission checks are left to the command itself.
        return true;
    }
}
