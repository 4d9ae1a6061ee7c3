/*
 * Drives the broadcast plugin end to end through ProxyHarness: each test builds a harness from a
 * data folder under the temp directory and a config text, joins players with a server and
 * permissions, runs console commands, then checks each player's received list, console replies or
 * the log. Plugin output can arrive after the command returns, so tests either wait on a condition
 * with await or sleep with pause before asserting; try-with-resources closes each harness.
 */
package welrirex.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welrirex.velocity.ProxyHarness.await;
import static welrirex.velocity.ProxyHarness.glyphColours;
import static welrirex.velocity.ProxyHarness.pause;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInPlayer;

/** The rules the jobs rest on, through the plugin on the stand-in proxy. */
class RulesTest {

    /**
     * JUnit injects a fresh directory per test method; every harness's data folder lives under it.
     */
    @TempDir Path dir;

    @Test
    void oneBossBarPerPlayerHiddenAfterItsDuration() throws IOException {
        try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.BASE)) {
            StandInPlayer alice = h.join("Alice", "lobby");
            h.console("bc bb long");
            h.console("bc bb short");
            // Showing Short first hides Long, so a player holds at most one bar, and the exact
            // order shown, hidden, shown is asserted.
            assertEquals(List.of("bossbar shown: Long (PURPLE, PROGRESS, 1.00)", "bossbar hidden: Long",
                    "bossbar shown: Short (RED, NOTCHED_6, 0.50)"), alice.received);
            assertEquals(1, alice.bossBarsShown());
            await("the hide", () -> alice.bossBarsShown() == 0);

            h.console("bc bb fill");
            await("the animation's end", () -> alice.received.contains("bossbar hidden: Fill"));
            // Snapshot taken because messages can keep arriving, and the indexes below must not
            // shift.
            List<String> received = List.copyOf(alice.received);
            // Slices from Fill's show at 0.00 onward, so earlier Long/Short messages are ignored.
            List<String> fill = received.subList(received.indexOf("bossbar shown: Fill (PURPLE, PROGRESS, 0.00)"), received.size());
            // Steps every 2 ticks over 10 ticks; the last one lands on the hide's tick, so it may come before it, after it or not at all.
            assertEquals(List.of("bossbar progress: 0.20", "bossbar progress: 0.40", "bossbar progress: 0.60",
                    "bossbar progress: 0.80"), fill.subList(1, 5));
            // The four progress steps sit at indexes 1 to 4, so the hide must come at index 5 or
            // later.
            assertTrue(fill.indexOf("bossbar hidden: Fill") > 4, fill.toString());
        }
    }

    @Test
    void cycleScenesPlayOneStepEachTime() throws IOException {
        try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.SCENES)) {
            StandInPlayer alice = h.join("Alice", "lobby");
            // A step's sound, or the hide of the bar before, may land after the next play is asked for.
            Predicate<String> step = r -> r.startsWith("actionbar:") || r.startsWith("title:") || r.startsWith("bossbar shown:");
            // Four plays of "turns" walk its three steps in order and then wrap back to the first.
            for (String expected : List.of("actionbar: Bar Alice 1", "title: Big Alice", "bossbar shown: Short", "actionbar: Bar Alice 1")) {
                // Marks where this play's messages start so earlier ones are not matched.
                int before = alice.received.size();
                h.console("bc scene turns");
                await(expected, () -> alice.received.stream().skip(before).filter(step).findFirst()
                        .map(r -> r.startsWith(expected)).orElse(false));
            }
            int before = alice.received.size();
            // Three quick plays of "dice" must yield exactly three steps; the pause lets any
            // extra, late step show up before counting.
            for (int i = 0; i < 3; i++) h.console("bc scene dice");
            await("three steps", () -> alice.received.stream().skip(before).filter(step).count() >= 3);
            pause(300);
            assertEquals(3, alice.received.stream().skip(before).filter(step).count());
        }
    }

    @Test
    void presetAndSceneFiltersMerge() throws IOException {
        try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.SCENES)) {
            // Each player pairs a server with a permission, so presets can filter on either; Alice
            // holds "*".
            StandInPlayer alice = h.join("Alice", "lobby", "*");
            StandInPlayer bob = h.join("Bob", "survival", "broadcastplusplus.send");
            StandInPlayer dave = h.join("Dave", "survival", "broadcastplusplus.admin");
            List<StandInPlayer> all = List.of(alice, bob, dave);

            assertEquals(List.of("Alice", "Dave"), receivers(h, all, "bc chat staff"));
            assertEquals(List.of("Bob", "Dave"), receivers(h, all, "bc chat survival"));
            assertEquals(List.of("Alice", "Bob", "Dave"), receivers(h, all, "bc chat crowd"));
            assertEquals(List.of(), receivers(h, all, "bc chat few"));
            // A scene's own filter narrows its preset's: "vip" reaches only Dave, while "nowhere"
            // and "party" reach nobody.
            assertEquals(List.of("Dave"), receivers(h, all, "bc scene vip"));
            assertEquals(List.of(), receivers(h, all, "bc scene nowhere"));
            assertEquals(List.of(), receivers(h, all, "bc scene party"));
        }
    }

    /**
     * Clears every player's list, runs the command and returns, in the order given, the names of
     * players who then got anything.
     */
    private static List<String> receivers(ProxyHarness h, List<StandInPlayer> players, String command) {
        players.forEach(p -> p.received.clear());
        h.console(command);
        // Scene steps arrive later than chat, so scenes get 250 ms before the lists are read; chat
        // is read at once.
        pause(command.contains("scene") ? 250 : 0);
        List<String> out = new ArrayList<>();
        for (StandInPlayer p : players) {
            if (!p.received.isEmpty()) out.add(p.getUsername());
        }
        return out;
    }

    @Test
    void reloadWithErrorsKeepsTheOldConfig() throws IOException {
        try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.BASE)) {
            StandInPlayer alice = h.join("Alice", "lobby");
            // A preset with no content fails validation, so the reload must be refused.
            h.writeConfig("config-version: 10\nchat: { presets: { broken: {} } }");
            assertEquals(List.of("Reload rejected — 1 error(s). Config unchanged.",
                    "error: chat preset 'broken' is empty or invalid"), h.console("bc reload"));
            assertTrue(h.log.contains("WARNING Reload rejected — 1 error(s); previous config retained."));
            // Unparseable YAML is refused the same way, with one error.
            h.writeConfig("config-version: 10\nchat: { presets: [ broken\n");
            assertTrue(h.console("bc reload").get(0).startsWith("Reload rejected — 1 error(s)."));
            // The first config still answers, proving neither rejected reload replaced it.
            h.console("bc ab bar");
            assertEquals(List.of("actionbar: Bar Alice 1"), alice.received);
        }
    }

    @Test
    void startMigratesOldConfigsAndSurvivesBadOnes() throws IOException {
        // A version 5 config is migrated at start: its original text is kept byte for byte in
        // config.yml.v5.bak, a migration banner is logged, and the migrated config has a welcome
        // chat preset.
        try (ProxyHarness h = new ProxyHarness(dir.resolve("old"), "config-version: 5\nbroadcasts: []\n")) {
            assertEquals("config-version: 5\nbroadcasts: []\n", Files.readString(h.dataDir().resolve("config.yml.v5.bak")));
            assertTrue(h.log.contains("WARNING   BROADCAST++ CONFIG MIGRATION"), h.log.toString());
            assertTrue(h.console("bc list chat").get(0).startsWith("Chat: welcome"));
        }
        // A scene pointing at an unknown chat preset makes the first load fail, so the plugin runs
        // with nothing configured and "bc list" replies with no lines.
        try (ProxyHarness h = new ProxyHarness(dir.resolve("bad"), "config-version: 10\nscenes: { s: { steps: [ { chat: nope } ] } }")) {
            assertTrue(h.log.containsAll(List.of("SEVERE Config has errors on initial load — running with an empty config.",
                    "SEVERE   scene 's' step 0 references unknown chat preset 'nope'")), h.log.toString());
            assertEquals(List.of(), h.console("bc list"));
        }
        // Unreadable YAML on first load also falls back to an empty config and logs a migration
        // read warning.
        try (ProxyHarness h = new ProxyHarness(dir.resolve("malformed"), "config-version: 10\nchat: { presets: [ x\n")) {
            assertTrue(h.log.contains("SEVERE Config has errors on initial load — running with an empty config."), h.log.toString());
            assertTrue(h.log.stream().anyMatch(l -> l.startsWith("WARNING Config migration issue: could not read config:")), h.log.toString());
            assertEquals(List.of(), h.console("bc list"));
        }
        // Version 9 still loads, with a warning; the worlds key is ignored, with a warning, since
        // the proxy has no worlds.
        try (ProxyHarness h = new ProxyHarness(dir.resolve("worlds"), "config-version: 9\nchat: { presets: { w: { lines: [ x ], worlds: [ nether ] } } }")) {
            assertTrue(h.log.containsAll(List.of("WARNING config-version is 9; expected 10 (run migrator)",
                    "WARNING chat preset 'w' specifies worlds: [nether] — ignored on Velocity (proxies have no world concept).")), h.log.toString());
        }
    }

    @Test
    void pngIconsStayInsideTheDataFolder() throws IOException {
        // Inserts two presets just before the "    icon:" line of BASE: one with an icon inside
        // the data folder, one whose path climbs out of it.
        try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.BASE.replace("    icon:",
                "    logo: { lines: [ Logo ], icon: { png: icons/logo.png, width: 2 } }\n"
                + "    escape: { lines: [ Out ], icon: { png: ../../outside.png, width: 2 } }\n    icon:"))) {
            // A 2x2 image with three opaque pixels; (1,1) stays zero, which is fully transparent
            // in ARGB.
            BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, 0xFFFF0000);
            image.setRGB(1, 0, 0xFF00FF00);
            image.setRGB(0, 1, 0xFF0000FF);
            Files.createDirectories(h.dataDir().resolve("icons"));
            ImageIO.write(image, "png", h.dataDir().resolve("icons/logo.png").toFile());
            // Written into the temp directory, outside the data folder, as the target the escaping
            // path aims at.
            ImageIO.write(image, "png", dir.resolve("outside.png").toFile());
            StandInPlayer alice = h.join("Alice", "lobby");

            h.console("bc chat logo");
            // Pixels map to glyphs row by row: row 0 gives red and green ("██"), row 1 gives blue
            // and, for the transparent pixel, a blank ("█ ").
            assertEquals(List.of("#ff0000", "#00ff00", "#0000ff"), glyphColours(alice.messages.get(0)));
            assertEquals(List.of("chat: ██ [Test] Logo", "chat: █ "), alice.received.subList(0, 2));

            h.console("bc chat escape");
            // The escaping icon yields no glyphs; the text is sent plain and the refusal is
            // logged.
            assertEquals(List.of(), glyphColours(alice.messages.get(1)));
            assertTrue(alice.received.contains("chat: [Test] Out"));
            assertTrue(h.log.contains("WARNING Broadcast++ chat icon path escapes the plugin folder and was ignored: ../../outside.png"));
        }
    }
}
