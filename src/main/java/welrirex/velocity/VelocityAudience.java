package welrirex.velocity;

import com.velocitypowered.api.proxy.Player;

import welrirex.platform.Audience;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

/**
 * Audience backed by a Velocity {@link Player}. Delivery methods forward directly
 * to the player's native API. {@link #worldName()} always returns empty
 * (proxies don't have a per-player worldspace); {@link #serverName()} returns
 * the current backend server name.
 */
public final class VelocityAudience implements Audience {

    /**
     * Static lookup table mapping a set of Bukkit sound enum names to
     * {@code minecraft:} identifiers. Built once at class load.
     */
    private static final Map<String, Key> BUKKIT_TO_MC_KEY = Map.ofEntries(
            Map.entry("ENTITY_EXPERIENCE_ORB_PICKUP", Key.key("minecraft", "entity.experience_orb.pickup")),
            Map.entry("BLOCK_NOTE_BLOCK_PLING", Key.key("minecraft", "block.note_block.pling")),
            Map.entry("BLOCK_NOTE_BLOCK_BELL", Key.key("minecraft", "block.note_block.bell")),
            Map.entry("BLOCK_NOTE_BLOCK_CHIME", Key.key("minecraft", "block.note_block.chime")),
            Map.entry("BLOCK_NOTE_BLOCK_HARP", Key.key("minecraft", "block.note_block.harp")),
            Map.entry("UI_TOAST_CHALLENGE_COMPLETE", Key.key("minecraft", "ui.toast.challenge_complete")),
            Map.entry("UI_TOAST_IN", Key.key("minecraft", "ui.toast.in")),
            Map.entry("UI_TOAST_OUT", Key.key("minecraft", "ui.toast.out")),
            Map.entry("UI_BUTTON_CLICK", Key.key("minecraft", "ui.button.click")),
            Map.entry("ENTITY_ITEM_PICKUP", Key.key("minecraft", "entity.item.pickup")),
            Map.entry("ENTITY_PLAYER_LEVELUP", Key.key("minecraft", "entity.player.levelup")),
            Map.entry("ENTITY_VILLAGER_YES", Key.key("minecraft", "entity.villager.yes")),
            Map.entry("ENTITY_VILLAGER_NO", Key.key("minecraft", "entity.villager.no")),
            Map.entry("BLOCK_ANVIL_LAND", Key.key("minecraft", "block.anvil.land")),
            Map.entry("ENTITY_ENDER_DRAGON_GROWL", Key.key("minecraft", "entity.ender_dragon.growl")),
            Map.entry("ENTITY_FIREWORK_ROCKET_LAUNCH", Key.key("minecraft", "entity.firework_rocket.launch"))
    );

    /**
     * Resolved-key cache for user-provided sound strings. The
     * {@link Optional#empty()} entries avoid repeating a failed lookup on every
     * play for an unknown / custom sound.
     */
    private static final ConcurrentMap<String, Optional<Key>> KEY_CACHE = new ConcurrentHashMap<>();

    private final Player player;

    public VelocityAudience(Player player) {
        this.player = player;
    }

    public Player handle() { return player; }

    @Override public UUID uuid() { return player.getUniqueId(); }

    @Override public String name() { return player.getUsername(); }

    /**
     * Reflects whether the player's proxy connection is still open.
     */
    @Override public boolean isOnline() { return player.isActive(); }

    @Override public boolean hasPermission(String node) { return player.hasPermission(node); }

    @Override public Optional<String> worldName() { return Optional.empty(); }

    @Override
    public Optional<String> serverName() {
        // Empty while the player is not connected to any backend server.
        return player.getCurrentServer().map(s -> s.getServerInfo().getName());
    }

    @Override public void sendMessage(Component message) { player.sendMessage(message); }

    @Override public void showTitle(Title title) { player.showTitle(title); }

    @Override public void sendActionBar(Component text) { player.sendActionBar(text); }

    @Override public void showBossBar(BossBar bar) { player.showBossBar(bar); }

    @Override public void hideBossBar(BossBar bar) { player.hideBossBar(bar); }

    @Override
    public void playSound(String soundKey, float volume, float pitch) {
        // A null or empty key plays nothing, and so does a key that cannot be resolved; neither is
        // an error.
        if (soundKey == null || soundKey.isEmpty()) return;
        Key resolved = resolveSoundKey(soundKey).orElse(null);
        if (resolved == null) return;
        // Non-positive volume or pitch falls back to 1. For example, volume 0 becomes 1.0 and
        // pitch -0.5 becomes 1.0, while volume 0.4 is kept.
        Sound sound = Sound.sound(
                resolved,
                Sound.Source.MASTER,
                volume > 0 ? volume : 1f,
                pitch > 0 ? pitch : 1f);
        player.playSound(sound, Sound.Emitter.self());
    }

    /**
     * Resolves an arbitrary sound id string to an adventure {@link Key},
     * caching the outcome. Three cases, tried in order:
     *
     * <ol>
     * <li>{@code minecraft:foo} or other namespaced string → parsed as-is</li>
     * <li>Un-namespaced lowercase with a dot (e.g. {@code block.note_block.pling})
     *     → treated as vanilla and wrapped in {@code minecraft:}</li>
     * <li>SCREAMING_SNAKE enum name (Bukkit legacy) → looked up against
     *     {@link #BUKKIT_TO_MC_KEY}</li>
     * </ol>
     */
    static Optional<Key> resolveSoundKey(String raw) {
        // Keyed on the raw, untrimmed string, so " UI_TOAST_IN" and "UI_TOAST_IN" get separate
        // entries with the same result. The cache grows by one entry per distinct string seen.
        return KEY_CACHE.computeIfAbsent(raw, VelocityAudience::computeKey);
    }

    private static Optional<Key> computeKey(String raw) {
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) return Optional.empty();
        // Any colon takes this branch, lowercased first: "Minecraft:UI.Toast.In" becomes
        // minecraft:ui.toast.in. An invalid key returns empty here and never falls through to the
        // enum table.
        if (trimmed.contains(":")) {
            try { return Optional.of(Key.key(trimmed.toLowerCase(Locale.ROOT))); }
            catch (IllegalArgumentException e) { return Optional.empty(); }
        }
        // Only all-lowercase dotted strings count as vanilla ids. "Block.Note_Block.Pling" fails
        // this test and goes on to the enum table, where it finds no match.
        if (trimmed.contains(".") && trimmed.equals(trimmed.toLowerCase(Locale.ROOT))) {
            try { return Optional.of(Key.key("minecraft", trimmed)); }
            catch (IllegalArgumentException e) { return Optional.empty(); }
        }
        // Enum names match regardless of case: "ui_button_click" has no dot, so it reaches this
        // lookup and maps to minecraft:ui.button.click.
        Key mapped = BUKKIT_TO_MC_KEY.get(trimmed.toUpperCase(Locale.ROOT));
        return Optional.ofNullable(mapped);
    }
}
