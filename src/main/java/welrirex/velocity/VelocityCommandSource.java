/*
 * Adapts a Velocity command source to the platform CommandSource, passing messages and permission
 * checks straight through to it.
 */
package welrirex.velocity;

import com.velocitypowered.api.proxy.Player;

import welrirex.platform.Audience;
import welrirex.platform.CommandSource;

import java.util.Optional;

import net.kyori.adventure.text.Component;

public final class VelocityCommandSource implements CommandSource {

    private final com.velocitypowered.api.command.CommandSource source;

    public VelocityCommandSource(com.velocitypowered.api.command.CommandSource source) {
        this.source = source;
    }

    @Override public void sendMessage(Component message) { source.sendMessage(message); }

    @Override public boolean hasPermission(String node) { return source.hasPermission(node); }

    @Override
    public Optional<Audience> asAudience() {
        // Only a Player yields an audience; the console or any other non-player source gives
        // empty, which lets callers tell player senders apart.
        return source instanceof Player p ? Optional.of(new VelocityAudience(p)) : Optional.empty();
    }
}
