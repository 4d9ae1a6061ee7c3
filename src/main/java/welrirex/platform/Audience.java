package welrirex.platform;

import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

/**
 * A delivery target, such as a player or the console. Implementations are
 * platform-specific and bridge to the underlying Adventure audiences.
 */
public interface Audience {

  /** Stable identifier for caching / deduplication. */
  UUID uuid();

  /** Display name used for placeholder substitution and logging. */
  String name();

  /** Whether the audience is currently reachable. */
  boolean isOnline();

  /** Permission check used by the broadcaster's visibility predicates. */
  boolean hasPermission(String permission);

  /**
   * The world the audience is currently in, if the platform exposes a world
   * concept. Empty otherwise.
   */
  Optional<String> worldName();

  /**
   * The backend server the audience is on, if the platform has one. Empty by
   * default.
   */
  default Optional<String> serverName() {
    // Implementations that don't override this report no server. Platform#supportsServerFilter
    // likewise defaults to false.
    return Optional.empty();
  }

  /** Deliver chat content. */
  void sendMessage(Component message);

  /** Deliver title content (title + subtitle + times). */
  void showTitle(Title title);

  /** Deliver action-bar content. */
  void sendActionBar(Component message);

  /** Show a boss bar to a specific audience. */
  void showBossBar(BossBar bar);

  /** Hide a boss bar from a specific audience. */
  void hideBossBar(BossBar bar);

  /** Play a sound with the given volume and pitch. */
  void playSound(String path, float volume, float pitch);
}
