/*
 * Checks ConfigLoader.fromYaml against small YAML snippets by reading each LoadResult's errors,
 * warnings and built config. Most cases append a scenes or legacy section to PRESETS, so that
 * scene references have a preset to resolve. The checks match exact error and warning text, so
 * rewording a loader message means updating these strings. The trigger and prefix helpers wrap the
 * load-and-read steps that the daily-at and prefix cases share.
 */
package welrirex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import welrirex.config.ConfigLoader.LoadResult;
import welrirex.config.schema.Scene;
import welrirex.config.schema.SceneTrigger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

class ConfigLoaderTest {

    /**
     * The smallest config that defines chat preset 'hi'. It ends in a newline, so a section can be
     * concatenated straight after it.
     */
    private static final String PRESETS = """
            config-version: 10
            chat: { presets: { hi: { lines: [ "Hi" ] } } }
            """;

    @Test
    void shippedConfigLoadsWithNoErrorOrWarning() throws IOException {
        String yaml;
        try (InputStream in = ConfigLoader.class.getResourceAsStream("/config.yml")) {
            yaml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        LoadResult result = ConfigLoader.fromYaml(yaml);
        assertEquals(java.util.List.of(), result.errors());
        assertEquals(java.util.List.of(), result.warnings());
        // The four scenes match the names that the proxy's 'broadcast list scenes' reply gives for
        // the shipped file.
        assertEquals(4, result.config().scenes().size());
    }

    @Test
    void sceneErrors() {
        // An unknown preset is reported with the scene name and the zero-based step index, here
        // step 0.
        LoadResult unknown = ConfigLoader.fromYaml(PRESETS + "scenes: { s: { steps: [ { chat: nope } ] } }");
        assertTrue(unknown.errors().contains("scene 's' step 0 references unknown chat preset 'nope'"), unknown.errors().toString());

        LoadResult two = ConfigLoader.fromYaml(PRESETS + "scenes: { s: { on-join: true, every: 5m, steps: [ { chat: hi } ] } }");
        assertFalse(two.ok());
        assertTrue(two.errors().get(0).contains("only one trigger allowed"), two.errors().toString());

        // A field error starts with the field's dotted path, scenes.s.every, before the parse
        // message.
        LoadResult badDuration = ConfigLoader.fromYaml(PRESETS + "scenes: { s: { every: 5x, steps: [ { chat: hi } ] } }");
        assertTrue(badDuration.errors().get(0).startsWith("scenes.s.every: invalid duration '5x'"), badDuration.errors().toString());

        // YAML reads 2024 and 2025 as integer keys, yet the load must succeed, so names and the
        // step's chat reference are matched as text.
        LoadResult numericNames = ConfigLoader.fromYaml("chat: { presets: { 2024: { lines: [ x ] } } }\nscenes: { 2025: { steps: [ { chat: 2024 } ] } }");
        assertTrue(numericNames.ok(), numericNames.errors().toString());
    }

    @Test
    void dailyAtZones() {
        // A bare time means UTC, a trailing zone id goes through ZoneId, and the word local means
        // the JVM's default zone.
        assertEquals(new SceneTrigger.DailyAt(12, 30, ZoneOffset.UTC), trigger("\"12:30\""));
        assertEquals(new SceneTrigger.DailyAt(8, 5, ZoneId.of("Europe/Paris")), trigger("\"08:05 Europe/Paris\""));
        assertEquals(new SceneTrigger.DailyAt(23, 0, ZoneId.systemDefault()), trigger("\"23:00 local\""));

        LoadResult badZone = ConfigLoader.fromYaml(PRESETS + "scenes: { s: { daily-at: \"08:00 Mars/Base\", steps: [ { chat: hi } ] } }");
        assertTrue(badZone.errors().get(0).contains("unknown timezone 'Mars/Base'"), badZone.errors().toString());
        LoadResult badTime = ConfigLoader.fromYaml(PRESETS + "scenes: { s: { daily-at: \"25:00\", steps: [ { chat: hi } ] } }");
        assertTrue(badTime.errors().get(0).contains("hour 0-23"), badTime.errors().toString());
    }

    /**
     * Loads scene s with an already-quoted daily-at value, fails on any error and returns the
     * parsed trigger.
     */
    private static SceneTrigger trigger(String dailyAt) {
        LoadResult result = ConfigLoader.fromYaml(PRESETS + "scenes: { s: { daily-at: " + dailyAt + ", steps: [ { chat: hi } ] } }");
        assertTrue(result.ok(), result.errors().toString());
        return result.config().scenes().get("s").trigger();
    }

    @Test
    void legacyRotationAndJoinBecomeScenes() {
        LoadResult result = ConfigLoader.fromYaml(PRESETS + """
                rotation: { chat: { enabled: true, interval: 30s, random: true, presets: [ hi, hi ] } }
                join: { chat: [ hi, hi ] }
                """);
        assertTrue(result.ok(), result.errors().toString());
        Scene rotation = result.config().scenes().get("_migrated_rotation_chat");
        // Converted at 20 ticks per second: 30s gives 30 × 20 = 600 ticks.
        assertEquals(new SceneTrigger.Every(600), rotation.trigger());
        // random: true gives a cycling, shuffled scene with one step per listed preset, the
        // duplicate hi included.
        assertTrue(rotation.cycle() && rotation.random());
        assertEquals(2, rotation.steps().size());
        Scene join = result.config().scenes().get("_migrated_join");
        assertInstanceOf(SceneTrigger.OnJoin.class, join.trigger());
        assertEquals("hi", join.steps().get(0).chatRef());
        assertTrue(result.warnings().stream().anyMatch(w -> w.startsWith("join.chat: legacy multi-entry list")));
        assertTrue(result.warnings().stream().anyMatch(w -> w.startsWith("Detected legacy 'rotation:' / 'join:'")));

        // Legacy references are checked like scene steps, so an unknown title preset is an error.
        LoadResult broken = ConfigLoader.fromYaml(PRESETS + "join: { title: nope }");
        assertTrue(broken.errors().contains("legacy 'join' references unknown title preset 'nope'"), broken.errors().toString());
    }

    @Test
    void serverColorMakesTheAutoPrefix() {
        // With server-name set and no explicit prefix, server-color builds it: one name is
        // lower-cased into a color tag, and a list becomes a gradient in which bare hex gains '#'.
        assertEquals("<color:gold><bold><server></bold></color> <dark_gray>|</dark_gray> ", prefix("server-color: Gold"));
        assertEquals("<gradient:#112233:aqua><bold><server></bold></gradient> <dark_gray>|</dark_gray> ",
                prefix("server-color: [\"112233\", aqua]"));
        String fallback = "<gradient:#00C8FF:#5C78FF><bold><server></bold></gradient> <dark_gray>|</dark_gray> ";
        // If server-color is missing, or none of its entries are valid, the default gradient is
        // used.
        assertEquals(fallback, prefix(""));
        assertEquals(fallback, prefix("server-color: [ nocolor ]"));
        // An explicit chat.prefix wins. Without a server-name the prefix is empty.
        assertEquals("[X] ", prefix("chat: { prefix: \"[X] \" }"));
        assertEquals("", ConfigLoader.fromYaml("chat: { frames: true }").config().chat().prefix());

        LoadResult invalid = ConfigLoader.fromYaml("server-name: S\nserver-color: [ nocolor ]");
        assertTrue(invalid.warnings().stream().anyMatch(w -> w.startsWith("server-color entry 'nocolor' is not a valid")));
    }

    /**
     * Loads server-name S plus the extra YAML and returns the resulting chat prefix.
     */
    private static String prefix(String extra) {
        return ConfigLoader.fromYaml("server-name: S\n" + extra).config().chat().prefix();
    }
}
