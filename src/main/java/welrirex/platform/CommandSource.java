package welrirex.platform;

import java.util.Optional;

import net.kyori.adventure.text.Component;

/**
 * Abstraction over a thing that issued a command (a player or the console).
 *
 * <p>Distinct from {@link Audience}: a command source receives command
 * feedback. {@link #asAudience()} bridges the two.
 */
public interface CommandSource {

  /**
   * Command feedback goes to the issuer directly, whether or not asAudience() is present.
   */
  void sendMessage(Component message);

  boolean hasPermission(String permission);

  /** Return the underlying audience for delivering broadcast-style content, if any. */
  Optional<Audience> asAudience();
}
