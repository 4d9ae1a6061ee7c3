/*
 * Starts the plugin on a StandInProxy for a single test. Config is written into the data folder
 * first, a ModrinthStandIn serves as the update source, and a handler copies each record of the
 * plugin's logger into log. Tests use it in try-with-resources, and close stops the proxy, the
 * Modrinth server and the log capture. Static helpers run commands and collect replies, poll with
 * await, pause, and read icon glyph colours.
 */
package welrirex.velocity;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import standin.ModrinthStandIn;
import standin.StandInPlayer;
import standin.StandInProxy;

/** The plugin on the stand-in proxy, as it starts, with its log and a local Modrinth. */
final class ProxyHarness implements AutoCloseable {

    /**
     * Shared config with one chat preset per feature: links, frames, permission, server, player
     * limits and inline icon. Title defaults of 1t/2t/3t serve ad-hoc titles, and the boss bars
     * are fixed, animated and 5 s long.
     */
    static final String BASE = """
            config-version: 10
            server-name: Test
            chat:
              prefix: "[<server>] "
              defaults: { sound: block.note_block.pling, volume: 0.5 }
              presets:
                hello:
                  lines:
                    - "Hello <player>, <online> online on <server>"
                    - { text: "Site", tooltip: [ "Open", "it" ], url: "https://example.org" }
                    - { text: "Spawn", run-command: spawn }
                framed: { lines: [ "Framed" ], frames: true, use-prefix: false }
                staff: { lines: [ "Staff only" ], permission: broadcastplusplus.admin }
                survival: { lines: [ "Survival only" ], servers: [ survival ] }
                crowd: { lines: [ "Crowd" ], min-players: 3 }
                few: { lines: [ "Few" ], max-players: 1 }
                icon: { lines: [ "Beside" ], icon: [ "<red>##", "<blue>##", "<green>##" ] }
            titles:
              defaults: { fade-in: 1t, stay: 2t, fade-out: 3t }
              presets:
                big: { title: "Big <player>", subtitle: "on <server>", fade-in: 10t, stay: 20t, fade-out: 30t, sound: entity.player.levelup, servers: [ lobby ] }
            actionbars:
              presets:
                bar: "Bar <player> <online>"
            bossbars:
              presets:
                short: { text: "Short", color: RED, overlay: NOTCHED_6, progress: 0.5, duration: 500ms }
                fill: { text: "Fill", progress: { from: 0.0, to: 1.0 }, duration: 10t }
                long: { text: "Long", duration: 5s }
            """;

    /**
     * BASE plus scenes covering timed steps, ordered and random cycles, and limits by permission,
     * server or player count.
     */
    static final String SCENES = BASE + """
            scenes:
              show: { steps: [ { at: 0s, chat: hello }, { at: 500ms, actionbar: bar } ] }
              turns: { cycle: true, steps: [ { actionbar: bar }, { title: big }, { bossbar: short } ] }
              dice: { cycle: true, random: true, steps: [ { actionbar: bar }, { title: big }, { bossbar: short } ] }
              vip: { permission: broadcastplusplus.admin, servers: [ survival ], steps: [ { chat: hello } ] }
              party: { min-players: 4, steps: [ { chat: hello } ] }
              nowhere: { servers: [ survival ], steps: [ { title: big } ] }
            """;

    final Path dir;
    final StandInProxy proxy;
    /**
     * A thread-safe list, because records can arrive from the plugin's threads while a test polls
     * it.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    private final ModrinthStandIn modrinth;
    /**
     * getLogger returns the shared named logger, so close must remove the handler, or later
     * harnesses would keep feeding this list.
     */
    private final Logger logger = Logger.getLogger("Broadcast++");
    private final Handler handler = new Handler() {
        // Each entry is the level name, a space and the raw message, matching strings such as
        // "INFO <message>" in the tests.
        @Override public void publish(LogRecord record) { log.add(record.getLevel() + " " + record.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };

    /** Starts with {@code config} in the data folder (none when null); Modrinth lists {@code versions}. */
    ProxyHarness(Path dir, String config, String... versions) throws IOException {
        this.dir = dir;
        // Written before the plugin loads. With null, the plugin starts without a file of its own.
        if (config != null) writeConfig(config);
        modrinth = new ModrinthStandIn("broadcast++", List.of(versions));
        // The API address and the log handler are set before loading, so the startup update check
        // and the startup log lines go to this harness.
        System.setProperty("broadcastplusplus.modrinth-api", modrinth.address());
        logger.addHandler(handler);
        proxy = new StandInProxy(dir, false);
        proxy.load(VelocityPlugin.class);
    }

    Path dataDir() {
        return dir.resolve("plugins").resolve("broadcastplusplus");
    }

    void writeConfig(String config) throws IOException {
        Files.createDirectories(dataDir());
        Files.writeString(dataDir().resolve("config.yml"), config);
    }

    StandInPlayer join(String name, String server, String... permissions) {
        return proxy.join(name, server, permissions);
    }

    /** Runs a command as the console and returns its replies. */
    List<String> console(String line) {
        // Slices from the size recorded before the command, so earlier console replies are left
        // out.
        int from = proxy.console.received.size();
        proxy.run(proxy.console, line);
        return new ArrayList<>(proxy.console.received.subList(from, proxy.console.received.size()));
    }

    /** Runs a command as a player and returns the chat lines it got while the command ran. */
    static List<String> as(StandInProxy proxy, StandInPlayer player, String line) {
        // Same slicing for a player, which catches only lines that arrived while run executed.
        int from = player.received.size();
        proxy.run(player, line);
        return new ArrayList<>(player.received.subList(from, player.received.size()));
    }

    /** The colours of the icon glyphs in a chat message, in order. */
    static List<String> glyphColours(Component message) {
        List<String> out = new ArrayList<>();
        if (message instanceof TextComponent text) {
            // Each U+2588 block in a text node adds that node's colour, or "none" when it has
            // none. Children are walked depth-first after the node, which keeps reading order.
            text.content().chars().filter(c -> c == '\u2588')
                    .forEach(c -> out.add(text.color() == null ? "none" : text.color().asHexString()));
        }
        for (Component child : message.children()) out.addAll(glyphColours(child));
        return out;
    }

    static void await(String what, BooleanSupplier condition) {
        // Polls every 20 ms and fails the test once five seconds pass.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // Shuts the proxy down first, while the Modrinth server and the log handler still stand.
        proxy.shutdown();
        modrinth.close();
        logger.removeHandler(handler);
    }
}
