/*
 * Runs the plugin through ProxyHarness with a local Modrinth that lists chosen versions, and for
 * head icons a MojangStandIn that serves skins from a temp folder. Update checks are read from the
 * captured log and from player messages. Head icons are read back through glyphColours, one hex
 * colour per block glyph in row order.
 */
package welrirex.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welrirex.velocity.ProxyHarness.await;
import static welrirex.velocity.ProxyHarness.glyphColours;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.MojangStandIn;
import standin.StandInPlayer;

/** The update check and head icons, against the local Modrinth and Mojang stand-ins. */
class OutsideServicesTest {

    @TempDir Path dir;

    @Test
    void newerReleaseIsAnnouncedToPermittedPlayers() throws IOException {
        // Installed is v2.6.0. Of 2.5.0, 2.7.0 and 2.6.1, the highest, 2.7.0, is announced even
        // though it is not listed last.
        try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.BASE, "2.5.0", "2.7.0", "2.6.1")) {
            await("the update banner", () -> h.log.contains("WARNING   Installed: v2.6.0   ->   Latest: v2.7.0"));
            // Only admin permission gets the notice: two chat lines plus the link's hover and
            // click. Send permission alone gets nothing.
            StandInPlayer alice = h.join("Alice", "lobby", "broadcastplusplus.admin");
            StandInPlayer bob = h.join("Bob", "lobby", "broadcastplusplus.send");
            assertEquals(List.of("chat: Broadcast++ update available: v2.6.0 → v2.7.0",
                    "chat: ▶ Click here to download the latest version",
                    "hover: Open https://modrinth.com/plugin/broadcast++/versions",
                    "click: open_url https://modrinth.com/plugin/broadcast++/versions"), alice.received);
            assertEquals(List.of(), bob.received);
        }
    }

    @Test
    void prereleasesCountOnlyWhenIncluded() throws IOException {
        // The only listed release is the prerelease 2.8.0-beta, so it is skipped by default and
        // reported only with include-prereleases.
        try (ProxyHarness h = new ProxyHarness(dir.resolve("a"), ProxyHarness.BASE, "2.5.0", "2.8.0-beta:beta")) {
            await("the check", () -> h.log.contains("INFO Broadcast++ is up to date (v2.6.0)."));
        }
        try (ProxyHarness h = new ProxyHarness(dir.resolve("b"), ProxyHarness.BASE + "update-checker: { include-prereleases: true }",
                "2.5.0", "2.8.0-beta:beta")) {
            await("the update banner", () -> h.log.contains("WARNING   Installed: v2.6.0   ->   Latest: v2.8.0-beta"));
        }
    }

    @Test
    void headIconsAreDrawnFromSkins() throws IOException {
        Path skins = Files.createDirectories(dir.resolve("skins"));
        // Standard 64×64 skin layout: the face is the 8×8 square at (8, 8) and the hat layer sits
        // at (40, 8). Only the hat's top row is filled, in green.
        BufferedImage alice = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) alice.setRGB(8 + x, 8 + y, 0xFFFF0000);
            alice.setRGB(40 + x, 8, 0xFF00FF00); // the hat's top row
        }
        ImageIO.write(alice, "png", skins.resolve("Alice.png").toFile());
        // Bob's skin has a blue face and no hat.
        BufferedImage bob = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) bob.setRGB(8 + x, 8 + y, 0xFF0000FF);
        }
        ImageIO.write(bob, "png", skins.resolve("Bob.png").toFile());

        try (MojangStandIn mojang = new MojangStandIn(skins)) {
            // Both Mojang endpoints point at the local server before the harness starts the
            // plugin.
            System.setProperty("broadcastplusplus.mojang-api", mojang.address());
            System.setProperty("broadcastplusplus.session-server", mojang.address());
            // Inserts four head presets just above the icon preset, keeping the chat presets'
            // indentation.
            try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.BASE.replace("    icon:",
                    "    face: { lines: [ Hi ], head: true }\n"
                    + "    bare: { lines: [ Hi ], head: true, head-overlay: false }\n"
                    + "    bob: { lines: [ Hi ], head: Bob }\n"
                    + "    ghost: { lines: [ Hi ], head: Nobody }\n    icon:"))) {
                StandInPlayer player = h.join("Alice", "lobby");
                List<String> red = Collections.nCopies(8, "#ff0000");

                // With the overlay on, row one shows the green hat and row two the red face. The
                // icon's 8 rows arrive as 8 chat lines.
                List<String> face = colours(h, player, "face");
                assertEquals(Collections.nCopies(8, "#00ff00"), face.subList(0, 8));
                assertEquals(red, face.subList(8, 16));
                assertEquals(8, player.received.stream().filter(r -> r.startsWith("chat: ")).count());
                // head-overlay: false leaves the hat off, so row one is red.
                assertEquals(red, colours(h, player, "bare").subList(0, 8));
                // head: Bob draws the named player's skin rather than the receiver's, so all 64
                // glyphs are blue.
                assertEquals(Collections.nCopies(64, "#0000ff"), colours(h, player, "bob"));
                // An unknown player gives no icon glyphs, yet the text is still sent with its
                // prefix.
                assertEquals(List.of(), colours(h, player, "ghost"));
                assertTrue(player.received.contains("chat: [Test] Hi"));
            }
        }
    }

    private static List<String> colours(ProxyHarness h, StandInPlayer player, String preset) {
        // Notes the message count and clears received, then reads glyph colours from the first
        // message that arrives after the command only.
        int before = player.messages.size();
        player.received.clear();
        h.console("bc to Alice chat " + preset);
        await("the " + preset + " message", () -> player.messages.size() > before);
        return glyphColours(player.messages.get(before));
    }
}
