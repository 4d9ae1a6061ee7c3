/*
 * Runs each plugin job end to end on the StandInProxy through ProxyHarness: startup, shutdown,
 * each broadcast channel, scenes, direct sends, previews, listing, validate, reload, the studio
 * command and tab completion. Each test opens a fresh harness in the temp folder and joins players
 * with chosen permissions. It then asserts on the exact text that they, the console or the log
 * receive. await is often used, because scenes, boss bars and update checks finish on other
 * threads.
 */
package welrirex.velocity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welrirex.velocity.ProxyHarness.as;
import static welrirex.velocity.ProxyHarness.await;
import static welrirex.velocity.ProxyHarness.pause;

import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInPlayer;

/** One test per job of the plugin, run as the stand-in proxy runs it. */
class ProxyJobsTest {

    @TempDir Path dir;

    @Test
    void loadWritesTheShippedConfigAndRegistersEverything() throws IOException {
        // A null config lets the plugin write its own file, which must match the shipped resource
        // byte for byte.
        try (ProxyHarness h = new ProxyHarness(dir, null)) {
            byte[] shipped;
            try (InputStream in = VelocityPlugin.class.getResourceAsStream("/config.yml")) {
                shipped = in.readAllBytes();
            }
            assertArrayEquals(shipped, Files.readAllBytes(h.dataDir().resolve("config.yml")));
            // The startup log gives the loaded banner with the build version, then the number of
            // on-join scenes in the shipped config.
            assertTrue(h.log.contains("INFO   Broadcast++ v2.6.0 loaded on Velocity"), h.log.toString());
            assertTrue(h.log.contains("INFO     1 on-join"));
            assertEquals(List.of("Scenes: join-greeting, announcements, nightly-restart, event"), h.console("broadcast list scenes"));
            // Modrinth lists no versions here, so the check ends as up to date.
            await("the update check", () -> h.log.contains("INFO Broadcast++ is up to date (v2.6.0)."));

            StandInPlayer alice = h.join("Alice", "lobby");
            // The shipped join-greeting scene titles each player on joining, naming the network
            // and the player.
            await("the join scene", () -> alice.received.contains("title: Welcome | subtitle: to My Network, Alice (fade-in 10t, stay 70t, fade-out 20t)"));
        }
    }

    @Test
    void shutdownCancelsScenesHidesBarsAndStopsThreads() throws IOException {
        // An every-1s scene and a 5 s boss bar are both live when the shutdown event fires.
        try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.BASE + "scenes: { tick: { every: 1s, steps: [ { actionbar: bar } ] } }")) {
            StandInPlayer alice = h.join("Alice", "lobby");
            h.console("bc bb long");
            h.proxy.fire(new ProxyShutdownEvent());
            // The bar is hidden by the shutdown handling at once, not by its own timer.
            assertTrue(alice.received.contains("bossbar hidden: Long"), alice.received.toString());
            // 1.3 s is past the 1 s interval, so any action bar would show the scene was not
            // cancelled.
            pause(1300);
            assertFalse(alice.received.stream().anyMatch(r -> r.startsWith("actionbar:")), alice.received.toString());
            // Waited on rather than checked once, since the plugin's broadcast++- threads may end
            // after the event returns.
            await("the update thread to stop", () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().startsWith("broadcast++-")));
        }
    }

    @Test
    void usageShowsWhatPermissionsAllow() throws IOException {
        try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.BASE)) {
            // The console sees all 9 usage lines, ending with reload.
            List<String> console = h.console("bc");
            assertEquals(9, console.size());
            assertEquals("/bc reload", console.get(8));
            // Send permission alone leaves out the reload, validate and studio lines.
            List<String> bob = as(h.proxy, h.join("Bob", "lobby", "broadcastplusplus.send"), "bc");
            assertEquals(List.of("chat: Broadcast++", "chat: /bc chat|title|actionbar|bossbar <preset|\"custom text\">",
                    "chat: /bc scene <preset>", "chat: /bc to <player> <channel> <preset|\"custom text\">",
                    "chat: /bc preview <type> <preset|\"custom text\">", "chat: /bc list [type]"), bob);
            // No permission gives the header and a denial, and the leading slash is accepted.
            assertEquals(List.of("chat: Broadcast++", "chat: You don't have permission to use any Broadcast++ commands."),
                    as(h.proxy, h.join("Carol", "lobby"), "/bc"));
        }
    }

    @Test
    void chatBroadcast() throws IOException {
        try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.BASE)) {
            // "*" counts as holding every permission, so this player can also run the framed
            // broadcast below.
            StandInPlayer alice = h.join("Alice", "lobby", "*");
            StandInPlayer bob = h.join("Bob", "survival", "broadcastplusplus.send");
            // A broadcast from the console gets no reply.
            assertEquals(List.of(), h.console("bc chat hello"));
            // The three prefixed lines come first, then hover and click entries for the links,
            // then the chat.defaults sound. <online> counts players on every server: 2.
            assertEquals(List.of("chat: [Test] Hello Alice, 2 online on Test", "chat: [Test] Site", "chat: [Test] Spawn",
                    "hover: Open / it", "click: open_url https://example.org", "click: run_command /spawn",
                    "sound: minecraft:block.note_block.pling (volume 0.5, pitch 1.0)"), alice.received);
            assertEquals("chat: [Test] Hello Bob, 2 online on Test", bob.received.get(0));

            // Quoted text is broadcast ad hoc with its placeholders filled.
            assertEquals(List.of("chat: [Test] hi 2 there"), as(h.proxy, bob, "bc chat \"hi <online> there\""));
            // Unquoted words that name no preset are joined and sent as text.
            as(h.proxy, bob, "bc chat two words");
            assertEquals("chat: [Test] two words", alice.received.get(alice.received.size() - 1));

            as(h.proxy, alice, "bc chat framed");
            // The five entries before the last one hold a 60-space rule, a blank line, the text, a
            // blank line and a rule. There is no prefix, because use-prefix is false.
            List<String> framed = alice.received.subList(alice.received.size() - 6, alice.received.size() - 1);
            assertEquals(List.of("chat: " + " ".repeat(60), "chat: ", "chat: Framed", "chat: ", "chat: " + " ".repeat(60)), framed);

            h.console("bc chat icon");
            // Icon rows sit left of the text: the first row precedes the prefixed line, and later
            // rows stand alone.
            assertTrue(alice.received.containsAll(List.of("chat: ## [Test] Beside", "chat: ##")), alice.received.toString());

            assertEquals(List.of("No chat preset named 'nope'. Use /bc list, or quote \"your text\" to broadcast ad-hoc."),
                    h.console("bc chat nope"));
            // A player without send permission is refused.
            assertEquals(List.of("chat: You don't have permission to use that."),
                    as(h.proxy, h.join("Carol", "lobby"), "bc chat hello"));
        }
    }

    @Test
    void titleBroadcast() throws IOException {
        try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.BASE)) {
            StandInPlayer alice = h.join("Alice", "lobby");
            StandInPlayer bob = h.join("Bob", "survival");
            h.console("bc title big");
            // big is limited to lobby, so the survival player gets nothing, and the lobby player
            // gets its fades and the levelup sound.
            assertEquals(List.of("title: Big Alice | subtitle: on Test (fade-in 10t, stay 20t, fade-out 30t)",
                    "sound: minecraft:entity.player.levelup (volume 1.0, pitch 1.0)"), alice.received);
            assertEquals(List.of(), bob.received);
            h.console("bc title \"Hi all\"");
            // Ad-hoc titles take titles.defaults (1t, 2t, 3t) and an empty subtitle.
            assertEquals("title: Hi all | subtitle:  (fade-in 1t, stay 2t, fade-out 3t)", bob.received.get(0));
            assertEquals(List.of("No title preset named 'nope'. Quote \"your text\" to broadcast ad-hoc."), h.console("bc title nope"));
        }
    }

    @Test
    void actionBarBroadcast() throws IOException {
        try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.BASE)) {
            StandInPlayer alice = h.join("Alice", "lobby");
            // ab is an alias, and <online> is 1 with a single player.
            h.console("bc ab bar");
            h.console("bc actionbar \"x y\"");
            assertEquals(List.of("actionbar: Bar Alice 1", "actionbar: x y"), alice.received);
        }
    }

    @Test
    void bossBarBroadcast() throws IOException {
        try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.BASE)) {
            StandInPlayer alice = h.join("Alice", "lobby");
            h.console("bc bb short");
            // short shows its colour, overlay and 0.5 progress, then hides after its 500 ms
            // duration.
            await("the bar", () -> alice.received.contains("bossbar shown: Short (RED, NOTCHED_6, 0.50)"));
            await("the hide", () -> alice.received.contains("bossbar hidden: Short"));
            h.console("bc bossbar \"Ad hoc\"");
            // An ad-hoc bar appears purple, as PROGRESS, and full.
            await("the ad-hoc bar", () -> alice.received.contains("bossbar shown: Ad hoc (PURPLE, PROGRESS, 1.00)"));
        }
    }

    @Test
    void sceneStepsFireAtTheirTimes() throws IOException {
        try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.SCENES)) {
            StandInPlayer alice = h.join("Alice", "lobby");
            h.join("Bob", "lobby");
            h.console("bc scene show");
            await("the chat step", () -> alice.received.contains("chat: [Test] Hello Alice, 2 online on Test"));
            long chatAt = System.currentTimeMillis();
            // The action bar step is set at 500 ms. chatAt is taken only after the polling await
            // sees the chat, so the measured gap can fall under 500, and the check allows 350.
            await("the action bar step", () -> alice.received.contains("actionbar: Bar Alice 2"));
            assertTrue(System.currentTimeMillis() - chatAt >= 350);

            // A trailing player name runs the scene about Bob: placeholders name him, while Alice
            // still receives it.
            h.console("bc scene show Bob");
            await("the scene about Bob", () -> alice.received.contains("actionbar: Bar Bob 2"));
            assertTrue(alice.received.contains("chat: [Test] Hello Bob, 2 online on Test"));
            assertEquals(List.of("No scene named 'nope'. Use /bc list scenes."), h.console("bc scene nope"));
        }
    }

    @Test
    void sendToOnePlayer() throws IOException {
        try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.BASE)) {
            StandInPlayer alice = h.join("Alice", "lobby");
            StandInPlayer bob = h.join("Bob", "lobby");
            // Names match regardless of case, and only the target receives.
            assertEquals(List.of("Sent to Bob."), h.console("bc to bob ab bar"));
            assertEquals(List.of("actionbar: Bar Bob 2"), bob.received);
            assertEquals(List.of(), alice.received);
            assertEquals(List.of("Player 'Zed' isn't online."), h.console("bc to Zed chat hello"));
            assertEquals(List.of("No title preset named 'nope'."), h.console("bc to Bob title nope"));
            // scene is not a channel for the to command.
            assertEquals(List.of("Unknown channel 'scene'. Use chat, title, actionbar, or bossbar."), h.console("bc to Bob scene show"));
        }
    }

    @Test
    void previewGoesToTheSenderAlone() throws IOException {
        try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.BASE)) {
            StandInPlayer alice = h.join("Alice", "lobby", "broadcastplusplus.send");
            StandInPlayer bob = h.join("Bob", "lobby");
            h.proxy.run(alice, "bc preview title \"Just me\"");
            assertEquals("title: Just me | subtitle:  (fade-in 1t, stay 2t, fade-out 3t)", alice.received.get(0));
            assertEquals(List.of(), bob.received);
            // Preview needs a player to send to, so the console is refused.
            assertEquals(List.of("/bc preview can only be run by a player."), h.console("bc preview chat hello"));
        }
    }

    @Test
    void previewSceneReachesOnlyTheSender() throws IOException {
        try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.SCENES)) {
            StandInPlayer alice = h.join("Alice", "lobby", "*");
            StandInPlayer bob = h.join("Bob", "lobby");
            h.proxy.run(alice, "bc preview scene show");
            // Waits for the 500 ms step; the other player must still have nothing.
            await("the scene's last step", () -> alice.received.contains("actionbar: Bar Alice 2"));
            assertEquals(List.of(), bob.received);
        }
    }

    @Test
    void listNamesPresetsAndScenes() throws IOException {
        try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.SCENES)) {
            // Names come in the order the config declares them, and bb selects boss bars alone.
            assertEquals(List.of("Chat: hello, framed, staff, survival, crowd, few, icon", "Titles: big",
                    "Action bars: bar", "Boss bars: short, fill, long", "Scenes: show, turns, dice, vip, party, nowhere"),
                    h.console("bc list"));
            assertEquals(List.of("Boss bars: short, fill, long"), h.console("bc list bb"));
            assertEquals(List.of("Unknown channel 'nope'."), h.console("bc list nope"));
        }
    }

    @Test
    void validateReportsWithoutApplying() throws IOException {
        try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.BASE)) {
            // The disk now holds a renamed preset and a broken scene. validate reports this but
            // keeps the running config, so chat still starts with hello.
            h.writeConfig(ProxyHarness.BASE.replace("hello:", "renamed:") + "scenes: { s: { steps: [ { chat: nope } ] } }");
            assertEquals(List.of("Config has 1 error(s) — reload would be rejected.",
                    "error: scene 's' step 0 references unknown chat preset 'nope'"), h.console("bc validate"));
            assertTrue(h.console("bc list chat").get(0).startsWith("Chat: hello,"));

            h.writeConfig(ProxyHarness.BASE + "unknown-key: 1");
            // A warning alone still counts as a clean reload.
            assertEquals(List.of("Config would reload cleanly. (1 warning(s), 0 error(s))",
                    "warn: unknown config key 'unknown-key' (ignored — typo?)"), h.console("bc validate"));
        }
    }

    @Test
    void reloadAppliesTheNewConfigAndSchedules() throws IOException {
        try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.BASE)) {
            StandInPlayer alice = h.join("Alice", "lobby");
            // few has max-players 1, which the single joined player meets, so after reload the new
            // scene's chat arrives.
            h.writeConfig(ProxyHarness.BASE + "scenes: { tick: { every: 1s, steps: [ { chat: few } ] } }");
            assertEquals(List.of("Config reloaded. 0 warning(s)"), h.console("bc reload"));
            await("the new scheduled scene", () -> alice.received.contains("chat: [Test] Few"));
        }
    }

    @Test
    void studioIsNotAvailableOnVelocity() throws IOException {
        try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.BASE)) {
            // The studio needs a player, so the console is refused. A permitted player is told the
            // GUI is missing here (via the gui alias), and send permission alone is denied.
            assertEquals(List.of("/bc studio can only be run by a player."), h.console("bc studio"));
            assertEquals(List.of("chat: Studio GUI is not available on this platform."),
                    as(h.proxy, h.join("Alice", "lobby", "broadcastplusplus.studio"), "bc gui"));
            assertEquals(List.of("chat: You don't have permission to use that."),
                    as(h.proxy, h.join("Bob", "lobby", "broadcastplusplus.send"), "bc studio"));
        }
    }

    @Test
    void tabCompletion() throws IOException {
        try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.SCENES)) {
            StandInPlayer bob = h.join("Bob", "lobby", "broadcastplusplus.send");
            h.join("Alice", "lobby");
            // reload and validate are checked only in the console's list. The send-only player
            // gets exactly these 9 subcommands.
            assertTrue(h.proxy.tab(h.proxy.console, "bc ").containsAll(List.of("reload", "validate")));
            assertEquals(List.of("chat", "title", "actionbar", "bossbar", "scene", "preview", "to", "list", "studio"),
                    h.proxy.tab(bob, "bc "));
            // Later words complete from preset and scene names, from online players (lower-case a
            // finds Alice) and, after to, from the four channels and then that channel's presets.
            assertEquals(List.of("hello"), h.proxy.tab(bob, "bc chat he"));
            assertEquals(List.of("show"), h.proxy.tab(bob, "bc preview scene sh"));
            assertEquals(List.of("Alice"), h.proxy.tab(bob, "bc to a"));
            assertEquals(List.of("chat", "title", "actionbar", "bossbar"), h.proxy.tab(bob, "bc to Alice "));
            assertEquals(List.of("bar"), h.proxy.tab(bob, "bc to Alice ab "));
        }
    }

    @Test
    void onJoinScenesOncePerSession() throws IOException {
        try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.BASE + "scenes: { greet: { on-join: true, steps: [ { actionbar: bar } ] } }")) {
            StandInPlayer bob = h.join("Bob", "lobby");
            // <online> is counted at each join: 1 for Bob, then 2 once Alice joins.
            await("Bob's greeting", () -> bob.received.contains("actionbar: Bar Bob 1"));
            StandInPlayer alice = h.join("Alice", "lobby");
            await("Alice's greeting", () -> alice.received.contains("actionbar: Bar Alice 2"));
            // A server switch inside the session must not greet again. The 300 ms pause gives a
            // wrong greeting time to show up.
            h.proxy.switchServer("Alice", "survival");
            pause(300);
            assertEquals(List.of("actionbar: Bar Alice 2"), alice.received);
            assertEquals(List.of("actionbar: Bar Bob 1"), bob.received);

            // Quitting ends the session, so reconnecting greets again.
            h.proxy.quit("Alice");
            StandInPlayer again = h.join("Alice", "lobby");
            await("the greeting after a reconnect", () -> again.received.contains("actionbar: Bar Alice 2"));
        }
    }

    @Test
    void everyScenesAreStaggered() throws IOException {
        try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.BASE + """
                scenes:
                  first: { every: 1s, steps: [ { title: big } ] }
                  second: { every: 1s, steps: [ { actionbar: bar } ] }
                """)) {
            StandInPlayer alice = h.join("Alice", "lobby");
            // Both scenes run every 1s: first's title reaches Alice ahead of second's action bar,
            // and a second title shows the cycle repeating.
            await("both scenes", () -> alice.received.contains("actionbar: Bar Alice 1"));
            assertTrue(alice.received.get(0).startsWith("title: Big Alice"), alice.received.toString());
            await("the second round", () -> alice.received.stream().filter(r -> r.startsWith("title:")).count() == 2);
        }
    }

    @Test
    void legacySectionsRunAsScenes() throws IOException {
        try (ProxyHarness h = new ProxyHarness(dir, ProxyHarness.BASE + """
                rotation: { actionbar: { enabled: true, interval: 1s, presets: [ bar ] } }
                join: { title: big }
                """)) {
            // Legacy sections warn at startup, then run as migrated scenes: the join title on
            // joining and the rotation action bar every second.
            assertTrue(h.log.stream().anyMatch(l -> l.startsWith("WARNING Detected legacy 'rotation:' / 'join:' sections")), h.log.toString());
            StandInPlayer alice = h.join("Alice", "lobby");
            await("the migrated join", () -> alice.received.contains("title: Big Alice | subtitle: on Test (fade-in 10t, stay 20t, fade-out 30t)"));
            await("the migrated rotation", () -> alice.received.contains("actionbar: Bar Alice 1"));
        }
    }
}
