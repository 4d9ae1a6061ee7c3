package welrirex.delivery;

import welrirex.config.schema.BossBarPreset;
import welrirex.config.schema.Config;
import welrirex.model.ActionBarSpec;
import welrirex.model.ChatIconSpec;
import welrirex.model.LineSpec;
import welrirex.model.MessageSpec;
import welrirex.model.TitleSpec;
import welrirex.platform.Audience;
import welrirex.platform.Platform;
import welrirex.platform.Scheduler;
import welrirex.skin.SkinService;
import welrirex.text.LineWrapper;
import welrirex.text.MiniMessageAdapter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.title.Title;

/**
 * Delivers one-screen broadcast types to audiences: chat, title,
 * action-bar, boss bar. Requires a {@link Platform} (scheduling and audience
 * transport) and resolves placeholders and audience-scoped scheduling through
 * it.
 *
 * <p>Single invariant: BossBar lifetimes never overlap per player. Every show
 * goes through {@link #showBossBarAtomic} and after {@code durationTicks} the
 * bar hides on the audience's scheduler thread.
 */
public final class DeliveryService {

    /**
     * A struck-through run of spaces draws a horizontal rule whose length is the number of spaces.
     */
    private static final String FRAME_LINE =
        "<dark_gray><strikethrough>                                                            </strikethrough></dark_gray>";

    private final Platform platform;
    private final Scheduler scheduler;
    private final Supplier<Config> configSupplier;
    private final SkinService skinService;

    /** Active boss bars per player (ensures single bar invariant). */
    private final Map<UUID, BossBar> activeBars = new ConcurrentHashMap<>();
    /** Set during shutdown so late-firing timers do nothing. */
    private volatile boolean shuttingDown;

    /** Safety margin in pixels subtracted from the chat wrap budget. */
    private static final int WRAP_SAFETY_PX = 4;

    public DeliveryService(Platform platform) {
        // This config supplier always returns null, so the server-name placeholder renders empty.
        this(platform, () -> null, SkinService.createDefault(platform.logger()));
    }

    public DeliveryService(Platform platform, Supplier<Config> configSupplier) {
        this(platform, configSupplier, SkinService.createDefault(platform.logger()));
    }

    public DeliveryService(Platform platform, Supplier<Config> configSupplier, SkinService skinService) {
        this.platform = platform;
        this.scheduler = platform.scheduler();
        this.configSupplier = configSupplier;
        this.skinService = skinService;
    }

    /** The configured server display name, or an empty string when unset. */
    private String currentServerName() {
        Config c = configSupplier.get();
        return (c != null && c.serverName() != null) ? c.serverName() : "";
    }

    // -----------------------------------------------------------------
    // Audience filtering

    public boolean shouldDeliver(Audience a, String permission, List<String> worlds, List<String> servers,
                                  Integer minPlayers, Integer maxPlayers) {
        if (a == null || !a.isOnline()) return false;
        if (permission != null && !permission.isEmpty() && !a.hasPermission(permission)) return false;
        // World and server lists apply only where the platform supports that filter. Elsewhere
        // they are ignored instead of excluding everyone.
        if (worlds != null && !worlds.isEmpty() && platform.supportsWorldFilter()) {
            String w = a.worldName().orElse(null);
            // When the filter applies, a player whose world is unknown is excluded.
            if (w == null || !worlds.contains(w)) return false;
        }
        if (servers != null && !servers.isEmpty() && platform.supportsServerFilter()) {
            String s = a.serverName().orElse(null);
            if (s == null || !servers.contains(s)) return false;
        }
        // The count is server-wide and both bounds are inclusive: with a minimum of 5, delivery
        // happens at exactly 5 online.
        int online = platform.onlinePlayerCount();
        if (minPlayers != null && online < minPlayers) return false;
        if (maxPlayers != null && online > maxPlayers) return false;
        return true;
    }

    /** Overload without server scoping. */
    public boolean shouldDeliver(Audience a, String permission, List<String> worlds,
                                  Integer minPlayers, Integer maxPlayers) {
        return shouldDeliver(a, permission, worlds, null, minPlayers, maxPlayers);
    }

    // -----------------------------------------------------------------
    // Chat

    /**
     * Who a broadcast is "about": the name used for placeholders and the
     * player whose head is drawn on head icons. When {@code null}, both
     * default to the recipient.
     */
    public record Subject(String name, UUID uuid) {}

    /** Broadcast a chat message to all eligible players. */
    public void broadcastChat(MessageSpec spec, String prefix, boolean frames) {
        broadcastChat(spec, prefix, frames, null);
    }

    /** Broadcast a chat message to all eligible players about {@code subject}. */
    public void broadcastChat(MessageSpec spec, String prefix, boolean frames, Subject subject) {
        if (spec == null) return;
        platform.forEachOnline(a -> {
            if (!shouldDeliver(a, spec.permission(), spec.worlds(), spec.servers(),
                    spec.minPlayers(), spec.maxPlayers())) return;
            deliverChat(a, spec, prefix, frames, subject);
        });
    }

    /**
     * Warm the skin/face cache for {@code audience} so the next broadcast that
     * draws their head is instant.
     */
    public void prewarmSkin(Audience a) {
        if (a == null) return;
        skinService.face(a.uuid(), a.name(), true);
    }

    /** Direct chat send to a specific player (runs on that player's thread). */
    public void sendChatToAudience(Audience a, MessageSpec spec, String prefix, boolean frames) {
        if (spec == null || a == null) return;
        if (!shouldDeliver(a, spec.permission(), spec.worlds(), spec.servers(),
                spec.minPlayers(), spec.maxPlayers())) return;
        deliverChat(a, spec, prefix, frames, null);
    }

    /**
     * Resolve the head to draw (if the icon uses one), then send. The
     * SkinService handles all skin resolution; when no face could be resolved
     * the message is sent without an icon column.
     */
    private void deliverChat(Audience a, MessageSpec spec, String prefix, boolean frames, Subject subject) {
        String renderName = subject != null ? subject.name() : a.name();
        ChatIconSpec icon = spec.icon();
        if (icon == null || !icon.hasHead()) {
            dispatchChat(a, spec, prefix, frames, renderName, Optional.empty());
            return;
        }
        // An explicit subject's head takes precedence over the icon's configured target.
        HeadTarget target = (subject != null)
            ? new HeadTarget(subject.uuid(), subject.name())
            : resolveHeadTarget(icon, a);
        // The skin lookup may complete on any thread. dispatchChat hands the send to the
        // audience's scheduler.
        skinService.face(target.uuid(), target.name(), icon.headOverlay()).whenComplete((face, err) -> {
            // A failed or empty lookup still sends the message, just without an icon column.
            Optional<BufferedImage> img = (err == null && face != null) ? face : Optional.empty();
            dispatchChat(a, spec, prefix, frames, renderName, img);
        });
    }

    private void dispatchChat(Audience a, MessageSpec spec, String prefix, boolean frames,
                              String renderName, Optional<BufferedImage> face) {
        Component message = buildChatMessage(spec, prefix, frames, renderName, face);
        scheduler.runForAudience(a, () -> {
            // The send runs later on the audience's thread, so the player may have gone offline in
            // between.
            if (!a.isOnline()) return;
            a.sendMessage(message);
            a.playSound(spec.sound(), spec.volume(), spec.pitch());
        });
    }

    /**
     * Which player's skin to fetch for a head icon: the recipient for an empty
     * target, {@code self} or the recipient's own name, otherwise the player
     * named by the rendered target.
     */
    private HeadTarget resolveHeadTarget(ChatIconSpec icon, Audience a) {
        String raw = icon.headTarget();
        int online = platform.onlinePlayerCount();
        // The target is rendered with the recipient's name, so its placeholders resolve per
        // recipient even when the broadcast has a subject.
        String resolved = MiniMessageAdapter.toPlainText(
            MiniMessageAdapter.renderFor(raw, a.name(), online, currentServerName())).trim();
        // An empty target, "self" or the recipient's own name (in any case) maps straight to the
        // recipient's UUID with no name lookup.
        if (resolved.isEmpty() || resolved.equalsIgnoreCase("self")
            || resolved.equalsIgnoreCase(a.name())) {
            return new HeadTarget(a.uuid(), a.name());
        }
        return platform.audienceByName(resolved)
            .map(t -> new HeadTarget(t.uuid(), t.name()))
            .orElseGet(() -> new HeadTarget(null, resolved));
    }

    /** A resolved head target; {@code uuid} is null for an unknown name. */
    private record HeadTarget(UUID uuid, String name) {}

    /**
     * Build a mini-board chat message. The block is framed (when frames are
     * enabled), with an icon column and a text column running alongside it:
     *
     * <pre>
     *   &lt;frame top border&gt;
     *
     *   &lt;icon row 0&gt; &lt;line 0&gt;
     *   &lt;icon row 1&gt; &lt;line 1&gt;
     *   &lt;icon row N&gt; &lt;line N&gt;
     *
     *   &lt;frame bottom border&gt;
     * </pre>
     *
     * <p>Vertical logic: whichever column is taller sets the block height,
     * and the shorter column is padded so icon row {@code i} and text line
     * {@code i} stay on the same physical row.
     */
    public Component buildChatMessage(MessageSpec spec, String prefix, boolean frames, String playerName) {
        return buildChatMessage(spec, prefix, frames, playerName, Optional.empty());
    }

    /**
     * Build a mini-board chat message with an explicit rendered head face
     * (empty for non-head icons). This is the single source of truth for the
     * layout; {@link #dispatchChat} routes rendered heads through here and every
     * other icon path falls through as {@code Optional.empty()}.
     */
    public Component buildChatMessage(MessageSpec spec, String prefix, boolean frames, String playerName,
                                      Optional<BufferedImage> headFace) {
        int online = platform.onlinePlayerCount();
        String serverName = currentServerName();

        Component prefixComp = null;
        if (spec.usePrefix() && prefix != null && !prefix.isEmpty()) {
            prefixComp = MiniMessageAdapter.renderFor(prefix, playerName, online, serverName);
        }

        // Per-message frame override (null inherits the global frames flag).
        boolean effectiveFrames = (spec.framesOverride() != null) ? spec.framesOverride() : frames;
        Component frame = effectiveFrames ? MiniMessageAdapter.render(FRAME_LINE) : null;

        List<String> iconLines = resolveIconLines(spec.icon(), headFace);
        int iconWidth = iconPlainWidth(iconLines, spec.icon());
        // Reserved transparent padding for rows without icon content.
        String iconPadding = iconWidth <= 0 ? "" : repeat(iconTransparent(spec.icon()), iconWidth);
        Component iconGap = spec.icon() == null
            ? Component.empty()
            : MiniMessageAdapter.renderFor(spec.icon().gap(), playerName, online, serverName);

        // A text line longer than the panel reflows onto continuation rows before
        // the icon columns are placed, so the whole block stays aligned. Pixel
        // budget = panel width (ChatIconSpec.chatWidth) minus the icon column,
        // its gap, and a small safety margin so a hair-inaccurate measure cannot
        // crowd the wrap point.
        List<Component> textRows = buildTextRows(
            spec, iconLines, iconWidth, iconGap, prefixComp, playerName, online, serverName);

        Component result = Component.empty();

        // Two newlines leave one blank line between the border and the first row. The bottom
        // border mirrors this.
        if (frame != null) {
            result = result
                .append(frame)
                .append(Component.newline())
                .append(Component.newline());
        }

        // Icon and text can have different row counts. Pad whichever side is
        // shorter (icon side with reserved-width padding, text side with nothing)
        // so iconRow[i] and textRow[i] stay on the same physical row.
        int rows = iconLines.isEmpty()
            ? textRows.size()
            : Math.max(iconLines.size(), textRows.size());
        // The taller column sets the row count. With 8 icon rows and 3 text rows, rows 3–7 hold
        // only padded icon cells. With 2 icon rows and 5 text rows, rows 2–4 start with
        // iconPadding.
        for (int i = 0; i < rows; i++) {
            Component row = Component.empty();
            if (!iconLines.isEmpty()) {
                String iconLine = (i < iconLines.size()) ? iconLines.get(i) : iconPadding;
                // Re-pad to the reserved width so every icon row has the
                // block's full width and not just this row's content.
                row = row.append(MiniMessageAdapter.renderFor(
                    padIconLine(iconLine, iconWidth, iconTransparent(spec.icon())),
                    playerName, online, serverName));
                // The gap is added only when a text row follows, so icon-only rows carry no
                // trailing gap.
                if (i < textRows.size()) {
                    row = row.append(iconGap);
                }
            }
            if (i < textRows.size()) {
                row = row.append(textRows.get(i));
            }
            // A newline goes before every row except the first, so the block adds no blank line of
            // its own beyond the frame spacing.
            if (i > 0) result = result.append(Component.newline());
            result = result.append(row);
        }

        if (frame != null) {
            result = result
                .append(Component.newline())
                .append(Component.newline())
                .append(frame);
        }

        return result;
    }

    /**
     * Build the text column, pixel-wrapping any line whose measured Minecraft
     * advance would push it past the panel. The first wrapped segment keeps the
     * prefix; continuation segments reuse the same hover/click so the whole
     * logical line acts as one target.
     *
     * <p>The wrap budget is {@code chatWidth − iconPx − gapPx − WRAP_SAFETY_PX},
     * measured with {@link LineWrapper#plainWidth}.
     */
    private List<Component> buildTextRows(MessageSpec spec, List<String> iconLines, int iconWidth,
                                          Component iconGap, Component prefixComp,
                                          String playerName, int online, String serverName) {
        List<LineSpec> lines = spec.lines();
        List<Component> rows = new ArrayList<>();

        if (iconLines.isEmpty()) {
            // No icon: no column alignment to break, so emit one row per logical
            // line with no width budget to wrap against.
            for (LineSpec line : lines) {
                Component comp = (line == null)
                    ? Component.empty()
                    : buildLineComponent(line, spec.tooltip(), playerName, online, serverName);
                if (prefixComp != null) comp = prefixComp.append(comp);
                rows.add(comp);
            }
            return rows;
        }

        // The gap is measured as plain text, so its styling does not count toward the budget.
        int gapPx = LineWrapper.plainWidth(MiniMessageAdapter.toPlainText(iconGap));
        // Reserves at least iconWidth pixel glyphs even when the measured rows are narrower,
        // because every row is later padded out to iconWidth cells.
        int iconPx = iconColumnPixels(iconLines, iconWidth, spec.icon());
        // Example: a 320 px panel, a 72 px icon column and a 4 px gap leave a budget of 320 − 72 −
        // 4 − 4 = 240 px.
        int budget = spec.icon().chatWidth() - iconPx - gapPx - WRAP_SAFETY_PX;

        for (LineSpec line : lines) {
            if (line == null) { rows.add(Component.empty()); continue; }
            Component text = MiniMessageAdapter.renderFor(line.text(), playerName, online, serverName);
            List<Component> wrapped = LineWrapper.wrap(text, budget);
            for (int s = 0; s < wrapped.size(); s++) {
                Component row = applyLineEvents(wrapped.get(s), line, spec.tooltip(), playerName, online, serverName);
                // Prefix only the first segment; a continuation carries no prefix.
                if (prefixComp != null && s == 0) row = prefixComp.append(row);
                rows.add(row);
            }
        }
        return rows;
    }

    /** Pixel occupancy of the stacked icon column: the widest of its rows or
     *  {@code width × pixel-advance}, whichever is larger. */
    private int iconColumnPixels(List<String> iconLines, int iconWidth, ChatIconSpec icon) {
        int px = 0;
        for (String line : iconLines) {
            String plain = MiniMessageAdapter.toPlainText(MiniMessageAdapter.render(line));
            px = Math.max(px, LineWrapper.plainWidth(plain));
        }
        String pixel = (icon != null && icon.pixel() != null) ? icon.pixel() : "█";
        px = Math.max(px, iconWidth * LineWrapper.plainWidth(pixel));
        return px;
    }

    /** Render one logical chat line and attach its hover/click events. */
    private Component buildLineComponent(LineSpec line, List<String> specTooltip,
                                          String playerName, int online, String serverName) {
        Component c = MiniMessageAdapter.renderFor(line.text(), playerName, online, serverName);
        return applyLineEvents(c, line, specTooltip, playerName, online, serverName);
    }

    /** Attach hover text and a click action to a (possibly wrapped) text row. */
    private Component applyLineEvents(Component c, LineSpec line, List<String> specTooltip,
                                       String playerName, int online, String serverName) {
        // A line's own tooltip replaces the message-wide tooltip entirely; the two are not merged.
        // An empty line tooltip counts as unset.
        List<String> tooltip = (line.tooltip() != null && !line.tooltip().isEmpty())
            ? line.tooltip() : specTooltip;
        if (tooltip != null && !tooltip.isEmpty()) {
            Component hover = null;
            for (String tt : tooltip) {
                Component ttc = MiniMessageAdapter.renderFor(tt, playerName, online, serverName);
                // Tooltip entries are joined with newlines into a single hover component.
                hover = (hover == null) ? ttc : hover.append(Component.newline()).append(ttc);
            }
            c = c.hoverEvent(HoverEvent.showText(hover));
        }

        // A URL takes precedence over a command when both are set, since a component carries only
        // one click event.
        if (line.url() != null && !line.url().isEmpty()) {
            c = c.clickEvent(ClickEvent.openUrl(line.url()));
        } else if (line.command() != null && !line.command().isEmpty()) {
            // A slash is added when missing, so a command written as "spawn" is run as "/spawn".
            String cmd = line.command().startsWith("/") ? line.command() : "/" + line.command();
            c = c.clickEvent(ClickEvent.runCommand(cmd));
        }
        return c;
    }

    /**
     * Resolve an icon into raw MiniMessage rows the layout pads to one width.
     * Head icons win over inline lines, which win over a PNG. The
     * {@code headFace} is supplied by {@link #dispatchChat} and sampled when
     * the icon uses a head.
     */
    private List<String> resolveIconLines(ChatIconSpec icon, Optional<BufferedImage> headFace) {
        if (icon == null) return List.of();
        if (icon.hasHead()) {
            // Without a face the icon yields no rows, so the message takes the no-icon layout: one
            // row per line and no wrapping.
            return headFace.map(face -> sampleImage(face, icon)).orElseGet(List::of);
        }
        if (icon.hasInlineLines()) return icon.lines();
        if (icon.hasPng()) return renderPngIcon(icon);
        return List.of();
    }

    /**
     * Render a PNG icon by sampling it into one coloured glyph per cell.
     * The plugin turns the pixels into {@code icon.pixel} glyphs so Minecraft's
     * native chat font becomes a tiny, exactly coloured bitmap. Paths stay under
     * the plugin data directory so configuration cannot read arbitrary files.
     */
    private List<String> renderPngIcon(ChatIconSpec icon) {
        Path base = platform.dataDirectory().toAbsolutePath().normalize();
        // Both paths are normalized before comparing. A "../" path or an absolute path outside the
        // data directory fails the element-wise startsWith check.
        Path file = base.resolve(icon.pngPath()).normalize();
        if (!file.startsWith(base)) {
            platform.logger().warning(
                "Broadcast++ chat icon path escapes the plugin folder and was ignored: " + icon.pngPath());
            return List.of();
        }
        if (!Files.isRegularFile(file)) {
            platform.logger().warning("Broadcast++ chat icon PNG not found: " + file);
            return List.of();
        }
        try {
            BufferedImage image = ImageIO.read(file.toFile());
            // ImageIO.read returns null when no installed reader recognises the file format.
            if (image == null) {
                platform.logger().warning("Broadcast++ chat icon is not a readable image: " + file);
                return List.of();
            }
            return sampleImage(image, icon);
        } catch (IOException | RuntimeException e) {
            platform.logger().warning("Broadcast++ failed to render chat icon PNG '" + file + "': " + e.getMessage());
            return List.of();
        }
    }

    /**
     * Nearest-neighbour downsample of a buffered image to one MiniMessage glyph
     * row per cell. Shared by the PNG icon and the head render.
     */
    private List<String> sampleImage(BufferedImage image, ChatIconSpec icon) {
        List<String> lines = new ArrayList<>();
        for (int y = 0; y < icon.height(); y++) {
            StringBuilder row = new StringBuilder();
            // Nearest-neighbour row mapping: source = cell × size ÷ cells, clamped to the last
            // pixel. A 64-pixel-high image in 8 rows samples source rows 0, 8, 16 … 56.
            int sourceY = Math.min(image.getHeight() - 1, y * image.getHeight() / icon.height());
            for (int x = 0; x < icon.width(); x++) {
                // Same mapping across columns. Multiplying before dividing keeps the spacing even,
                // so 16 source pixels into 8 cells samples 0, 2, 4 … 14.
                int sourceX = Math.min(image.getWidth() - 1, x * image.getWidth() / icon.width());
                int argb = image.getRGB(sourceX, sourceY);
                int alpha = (argb >>> 24) & 0xff;
                // Pixels with alpha at or below the threshold become the transparent glyph. With a
                // threshold of 0, only fully transparent pixels are dropped.
                if (alpha <= icon.alphaThreshold()) {
                    row.append(icon.transparent());
                } else {
                    // Only the low 24 bits are kept and printed as six uppercase hex digits, so
                    // 0xFF12AB34 becomes #12AB34.
                    String hex = String.format("#%06X", argb & 0xffffff);
                    row.append("<color:").append(hex).append(">").append(icon.pixel()).append("</color>");
                }
            }
            lines.add(row.toString());
        }
        return lines;
    }

    /** Plain-text column reserved for possibly variable-length glyph rows. */
    private int iconPlainWidth(List<String> iconLines, ChatIconSpec icon) {
        if (iconLines.isEmpty()) return 0;
        // PNG icons (geometric or head) are fixed-width grids by construction.
        if (icon != null && (icon.hasPng() || icon.hasHead())) return icon.width();
        int width = 0;
        for (String line : iconLines) width = Math.max(width, plainLength(line));
        return width;
    }

    /** Pad an icon row with enough transparent glyphs to reserve a fixed column
     *  width. {@code fill} is the transparent glyph used for padding. */
    private String padIconLine(String line, int width, String fill) {
        if (line == null) line = "";
        int plain = plainLength(line);
        // A row already at or past the reserved width is returned unchanged and never truncated.
        if (plain >= width) return line;
        return line + repeat(fill, width - plain);
    }

    /** Plain-text length of a MiniMessage string. */
    private int plainLength(String miniMessage) {
        // This counts characters of the rendered plain text, not pixels, so widths here are glyph
        // counts.
        return MiniMessageAdapter.toPlainText(MiniMessageAdapter.render(miniMessage)).length();
    }

    /** The transparent filler for padding/gap cells: the configured glyph, or a
     *  space when no icon spec is available. */
    private static String iconTransparent(ChatIconSpec icon) {
        return icon == null ? " " : icon.transparent();
    }

    private static String repeat(String text, int times) {
        // Returns an empty string for a non-positive count or a null or empty glyph. String.repeat
        // would throw on a negative count.
        if (times <= 0) return "";
        String value = (text == null) ? "" : text;
        if (value.isEmpty()) return "";
        return value.repeat(times);
    }

    // -----------------------------------------------------------------
    // Title

    public void broadcastTitle(TitleSpec spec) {
        broadcastTitle(spec, null);
    }

    /** Broadcast a title to all eligible players, with placeholders resolved
     *  against {@code subject}. */
    public void broadcastTitle(TitleSpec spec, Subject subject) {
        if (spec == null) return;
        platform.forEachOnline(a -> {
            if (!shouldDeliver(a, spec.permission(), spec.worlds(), spec.servers(),
                    spec.minPlayers(), spec.maxPlayers())) return;
            // Render against the subject but fan out to the player.
            Title title = buildTitle(spec, subject != null ? subject.name() : a.name());
            scheduler.runForAudience(a, () -> {
                a.showTitle(title);
                a.playSound(spec.sound(), spec.volume(), spec.pitch());
            });
        });
    }

    /** Direct title send to a specific player (runs on that player's thread). */
    public void sendTitleToAudience(Audience a, TitleSpec spec) {
        if (spec == null || a == null) return;
        if (!shouldDeliver(a, spec.permission(), spec.worlds(), spec.servers(),
                spec.minPlayers(), spec.maxPlayers())) return;
        Title title = buildTitle(spec, a.name());
        scheduler.runForAudience(a, () -> {
            a.showTitle(title);
            a.playSound(spec.sound(), spec.volume(), spec.pitch());
        });
    }

    private Title buildTitle(TitleSpec spec, String playerName) {
        int online = platform.onlinePlayerCount();
        String serverName = currentServerName();
        Component title = MiniMessageAdapter.renderFor(spec.title(), playerName, online, serverName);
        Component subtitle = (spec.subtitle() != null && !spec.subtitle().isEmpty())
            ? MiniMessageAdapter.renderFor(spec.subtitle(), playerName, online, serverName)
            : Component.empty();
        // Spec values are in ticks at 50 ms each, so a fadeIn of 10 becomes 500 ms. The long
        // multiplier keeps large tick counts from overflowing int.
        Title.Times times = Title.Times.times(
            Duration.ofMillis(spec.fadeIn() * 50L),
            Duration.ofMillis(spec.stay()   * 50L),
            Duration.ofMillis(spec.fadeOut() * 50L)
        );
        return Title.title(title, subtitle, times);
    }

    // -----------------------------------------------------------------
    // Action bar

    public void broadcastActionBar(ActionBarSpec spec) {
        broadcastActionBar(spec, null);
    }

    /** Broadcast an action bar to all eligible players, with placeholders
     *  resolved against {@code subject}. */
    public void broadcastActionBar(ActionBarSpec spec, Subject subject) {
        if (spec == null) return;
        platform.forEachOnline(a -> {
            if (!shouldDeliver(a, spec.permission(), spec.worlds(), spec.servers(),
                    spec.minPlayers(), spec.maxPlayers())) return;
            Component text = MiniMessageAdapter.renderFor(spec.text(),
                    subject != null ? subject.name() : a.name(),
                    platform.onlinePlayerCount(), currentServerName());
            scheduler.runForAudience(a, () -> {
                a.sendActionBar(text);
                a.playSound(spec.sound(), spec.volume(), spec.pitch());
            });
        });
    }

    /** Direct action-bar send to a specific player (runs on that player's thread). */
    public void sendActionBarToAudience(Audience a, ActionBarSpec spec) {
        if (spec == null || a == null) return;
        if (!shouldDeliver(a, spec.permission(), spec.worlds(), spec.servers(),
                spec.minPlayers(), spec.maxPlayers())) return;
        Component text = MiniMessageAdapter.renderFor(spec.text(), a.name(),
            platform.onlinePlayerCount(), currentServerName());
        scheduler.runForAudience(a, () -> {
            a.sendActionBar(text);
            a.playSound(spec.sound(), spec.volume(), spec.pitch());
        });
    }

    // -----------------------------------------------------------------
    // Boss bar

    /** Broadcast a boss bar to all eligible players. Enforces the single-bar
     *  invariant by hiding any prior bar before showing the new one. */
    public void broadcastBossBar(BossBarPreset preset) {
        broadcastBossBar(preset, null);
    }

    /** Broadcast a boss bar about {@code subject}. One shared model is built;
     *  each recipient gets their own hide timer. */
    public void broadcastBossBar(BossBarPreset preset, Subject subject) {
        if (preset == null) return;
        // One bar instance is built and shared by every recipient, and its text is rendered once
        // against the subject name, not per recipient. Every player's activeBars entry points at
        // this same instance.
        BossBar bar = buildBossBar(preset, subject != null ? subject.name() : null);
        platform.forEachOnline(a -> {
            if (!shouldDeliver(a, preset.permission(), preset.worlds(), preset.servers(),
                    preset.minPlayers(), preset.maxPlayers())) return;
            showBossBarAtomic(a, bar, preset);
            scheduler.runForAudience(a, () ->
                a.playSound(preset.sound(), preset.volume(), preset.pitch()));
        });
    }

    /** Direct boss-bar send to a specific player (runs on that player's thread). */
    public void sendBossBarToAudience(Audience a, BossBarPreset preset) {
        if (preset == null || a == null) return;
        if (!shouldDeliver(a, preset.permission(), preset.worlds(), preset.servers(),
                preset.minPlayers(), preset.maxPlayers())) return;
        // A direct send gets its own bar, rendered against the recipient's name.
        BossBar bar = buildBossBar(preset, a.name());
        showBossBarAtomic(a, bar, preset);
        scheduler.runForAudience(a, () ->
            a.playSound(preset.sound(), preset.volume(), preset.pitch()));
    }

    /** Shows the bar for one player and schedules its hide after
     *  {@code durationTicks}. Showing and hiding happen on the audience's
     *  scheduler thread. Concurrent triggers are serialized per player by the
     *  single-bar invariant in {@code activeBars}. */
    private void showBossBarAtomic(Audience a, BossBar bar, BossBarPreset preset) {
        UUID id = a.uuid();
        // Clamped to at least one tick, so a zero or negative duration still schedules a hide and
        // the animation still divides by a non-zero step count.
        long durationTicks = Math.max(1, preset.durationTicks());
        scheduler.runForAudience(a, () -> {
            // The audience is looked up again by UUID inside the task, because the player may
            // leave between the trigger and the task running.
            Audience live = platform.audience(id).orElse(null);
            if (live == null || !live.isOnline()) return;

            // Hide the previous bar (if any) so the player only ever sees one.
            BossBar old = activeBars.put(id, bar);
            if (old != null) live.hideBossBar(old);
            live.showBossBar(bar);

            // Step the progress interpolation across the duration when animated;
            // Adventure core has no built-in lerp.
            if (preset.animated()) {
                scheduleProgressAnimation(live, bar, preset, durationTicks);
            }

            // Schedule exclusive hide. If the same bar is still active when this
            // fires, hide it; if a newer bar superseded it, do nothing.
            scheduler.runForAudienceLater(live, () -> {
                // Checked first so a timer firing after shutdown() neither edits activeBars nor
                // hides a bar that shutdown already hid.
                if (shuttingDown) return;
                Audience stillOnline = platform.audience(id).orElse(null);
                if (stillOnline == null) {
                    // With the player gone, the entry is still dropped so the map holds no bar for
                    // an offline UUID. The two-argument remove leaves a newer bar's entry
                    // untouched.
                    activeBars.remove(id, bar);
                    return;
                }
                // remove(id, bar) succeeds only while this exact bar is still mapped. If a newer
                // show replaced it, the newer bar stays registered and visible, and this timer
                // hides nothing.
                if (activeBars.remove(id, bar)) {
                    stillOnline.hideBossBar(bar);
                }
            }, durationTicks);
        });
    }

    /** Drive {@code bar.progress} from {@code progress_from} to {@code progress_to}
     *  by scheduling interpolation ticks: one tick apart for durations under
     *  10 ticks, two ticks apart otherwise. */
    private void scheduleProgressAnimation(Audience a, BossBar bar, BossBarPreset preset, long durationTicks) {
        // Both ends are kept inside the 0..1 range a boss bar accepts for progress.
        double from = Math.max(0.0, Math.min(1.0, preset.progressFrom()));
        double to   = Math.max(0.0, Math.min(1.0, preset.progressTo()));
        // Equal ends mean a static bar, so no timers are scheduled.
        if (from == to) return;
        // Durations under 10 ticks update every tick, longer ones every second tick. Duration 40
        // gives 20 updates at ticks 2, 4 … 40. Duration 7 gives 7 updates at ticks 1 … 7.
        long stepTicks = durationTicks < 10 ? 1L : 2L;
        // Integer division can end the animation early. Duration 11 gives 5 steps of 2 ticks, so
        // progress_to is reached at tick 10 and the hide fires at tick 11.
        long steps = Math.max(1, durationTicks / stepTicks);
        UUID id = a.uuid();
        for (long i = 1; i <= steps; i++) {
            // t is exactly 1.0 on the last step, so the bar ends on progress_to. From 0.0 to 1.0
            // in 4 steps gives 0.25, 0.5, 0.75 and 1.0.
            final double t = Math.min(1.0, (double) i / steps);
            final float value = (float) (from + (to - from) * t);
            long delay = i * stepTicks;
            scheduler.runForAudienceLater(a, () -> {
                if (shuttingDown) return;
                Audience stillOnline = platform.audience(id).orElse(null);
                if (stillOnline == null) return;
                // Only animate if this bar is still the active one for this player.
                if (activeBars.get(id) != bar) return;
                bar.progress(value);
            }, delay);
        }
    }

    private BossBar buildBossBar(BossBarPreset preset, String subjectName) {
        Component text = MiniMessageAdapter.renderFor(preset.text(), subjectName,
            platform.onlinePlayerCount(), currentServerName());
        BossBar.Color color = parseBossBarColor(preset.color());
        BossBar.Overlay overlay = parseBossBarOverlay(preset.overlay());
        // The bar starts at the clamped progress_from, so an animated bar begins at its start
        // value before the first step.
        float progress = (float) Math.max(0.0, Math.min(1.0, preset.progressFrom()));
        return BossBar.bossBar(text, progress, color, overlay);
    }

    private static BossBar.Color parseBossBarColor(String raw) {
        if (raw == null) return BossBar.Color.PURPLE;
        try {
            // Locale.ROOT makes "red" match RED whatever the default locale is. Null or unknown
            // names fall back to PURPLE.
            return BossBar.Color.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return BossBar.Color.PURPLE;
        }
    }

    private static BossBar.Overlay parseBossBarOverlay(String raw) {
        if (raw == null) return BossBar.Overlay.PROGRESS;
        try {
            // Matched the same way. Null or unknown names fall back to PROGRESS.
            return BossBar.Overlay.valueOf(raw.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return BossBar.Overlay.PROGRESS;
        }
    }

    /**
     * Dropping the entry turns this player's pending hide and animation timers into no-ops, since
     * none of them finds its bar active any more.
     */
    public void onPlayerQuit(UUID playerId) {
        activeBars.remove(playerId);
    }

    public void shutdown() {
        // Flag first so any timer that fires after this point bails, then hide
        // every currently-shown bar directly and clear the active map.
        shuttingDown = true;
        // The timers already bail on the flag, so bars are hidden here directly rather than
        // through the scheduler.
        for (var entry : activeBars.entrySet()) {
            platform.audience(entry.getKey()).ifPresent(a -> {
                if (a.isOnline()) a.hideBossBar(entry.getValue());
            });
        }
        activeBars.clear();
        if (skinService != null) {
            skinService.shutdown();
        }
    }
}
