package welrirex.platform;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

/**
 * Top-level abstraction over a Minecraft platform.
 *
 * <p>Each platform module supplies a {@code Platform} implementation.
 */
public interface Platform {

  /** Schedule deferred and recurring tasks. */
  Scheduler scheduler();

  /** Number of currently online players. */
  int onlinePlayerCount();

  /** Visit every online player. */
  void forEachOnline(Consumer<Audience> action);

  /** Look up a player audience by UUID. */
  Optional<Audience> audience(UUID uuid);

  /** Look up a player audience by username. */
  Optional<Audience> audienceByName(String name);

  /** Directory where the plugin should keep its data. */
  Path dataDirectory();

  /** Plugin-scoped logger bridge. */
  Logger logger();

  /**
   * Whether the platform offers a meaningful notion of "world" that the
   * broadcaster can filter on.
   */
  boolean supportsWorldFilter();

  /**
   * Whether the platform offers a proxy-level notion of "server" that the
   * broadcaster can filter on. False by default.
   */
  default boolean supportsServerFilter() { return false; }

  /**
   * Whether the platform supports the chest-inventory paginated trigger.
   */
  boolean supportsInventoryGui();

  /** Human-readable platform name. */
  String displayName();
}
