// Stand-in for the Velocity proxy (Velocity is served by no registry here): a connected player.
// It prints what it receives, one line per thing led by its name, and keeps it for the tests.
package standin;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

public final class StandInPlayer implements Player {

  private final StandInProxy proxy;
  private final String name;
  private final UUID uuid;
  private final Set<String> permissions;
  private volatile String server;
  private volatile boolean active = true;
  private final Map<BossBar, BossBar.Listener> shownBars = new ConcurrentHashMap<>();

  /** Plain lines of what this player received, as printed. */
  public final List<String> received = new CopyOnWriteArrayList<>();
  /** The chat messages this player received. */
  public final List<Component> messages = new CopyOnWriteArrayList<>();

  StandInPlayer(StandInProxy proxy, String name, String server, Set<String> permissions) {
    this.proxy = proxy;
    this.name = name;
    this.uuid = offlineUuid(name);
    this.server = server;
    this.permissions = permissions;
  }

  /** The UUID an offline-mode proxy gives this name. */
  public static UUID offlineUuid(String name) {
    return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
  }

  void moveTo(String server) {
    this.server = server;
  }

  void disconnect() {
    active = false;
  }

  @Override public String getUsername() { return name; }

  @Override public UUID getUniqueId() { return uuid; }

  @Override public boolean isActive() { return active; }

  @Override
  public boolean hasPermission(String permission) {
    // A player holds a permission here only if the set given at join contains it or "*". Velocity
    // asks the player's permission function instead.
    return permissions.contains("*") || permissions.contains(permission);
  }

  @Override
  public Optional<ServerConnection> getCurrentServer() {
    String current = server;
    // The connection carries only a ServerInfo with a name. Velocity's ServerInfo also holds the
    // backend address.
    return current == null ? Optional.empty() : Optional.of(() -> new ServerInfo(current));
  }

  @Override
  public void sendMessage(Component message) {
    proxy.printMessage(name, message, received);
    messages.add(message);
  }

  @Override
  public void showTitle(Title title) {
    String line = "title: " + proxy.text(title.title()) + " | subtitle: " + proxy.text(title.subtitle());
    Title.Times times = title.times();
    if (times != null) {
      line += " (fade-in " + ticks(times.fadeIn()) + "t, stay " + ticks(times.stay())
          + "t, fade-out " + ticks(times.fadeOut()) + "t)";
    }
    print(line);
  }

  @Override
  public void sendActionBar(Component message) {
    print("actionbar: " + proxy.text(message));
  }

  @Override
  public void showBossBar(BossBar bar) {
    BossBar.Listener listener = new BossBar.Listener() {
      @Override
      public void bossBarProgressChanged(BossBar changed, float oldProgress, float newProgress) {
        print(String.format("bossbar progress: %.2f", newProgress));
      }
    };
    if (shownBars.putIfAbsent(bar, listener) != null) return;
    bar.addListener(listener);
    print(String.format("bossbar shown: %s (%s, %s, %.2f)", proxy.text(bar.name()),
        bar.color(), bar.overlay(), bar.progress()));
  }

  @Override
  public void hideBossBar(BossBar bar) {
    BossBar.Listener listener = shownBars.remove(bar);
    if (listener == null) return;
    bar.removeListener(listener);
    print("bossbar hidden: " + proxy.text(bar.name()));
  }

  @Override
  public void playSound(Sound sound, Sound.Emitter emitter) {
    print("sound: " + sound.name().asString() + " (volume " + sound.volume() + ", pitch " + sound.pitch() + ")");
  }

  /** How many boss bars this player sees now. */
  public int bossBarsShown() {
    return shownBars.size();
  }

  private void print(String line) {
    proxy.print(name, line, received);
  }

  private static long ticks(Duration duration) {
    return duration.toMillis() / 50;
  }
}
