/*
 * Unit checks for the text parsers: durations to ticks, PresetParser's short and map forms,
 * version ordering and pixel-based line wrapping.
 */
package welrirex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import welrirex.model.ChatIconSpec;
import welrirex.model.LineSpec;
import welrirex.model.MessageSpec;
import welrirex.text.LineWrapper;
import welrirex.text.MiniMessageAdapter;
import welrirex.update.VersionCompare;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class ParsersTest {

    @Test
    void durationUnits() {
        // A tick is 50 ms at 20 per second: 500ms gives 10, and 5m gives 300 × 20 = 6000. Units
        // ignore case, t counts raw ticks, and a bare number, as text or not, means seconds, so
        // 1.5 gives 30.
        assertEquals(10, DurationParser.parseTicks("500ms"));
        assertEquals(40, DurationParser.parseTicks("2s"));
        assertEquals(6000, DurationParser.parseTicks("5m"));
        assertEquals(72000, DurationParser.parseTicks("1H"));
        assertEquals(40, DurationParser.parseTicks("40t"));
        assertEquals(30, DurationParser.parseTicks(1.5));
        assertEquals(60, DurationParser.parseTicks("3"));
        // An unknown unit throws, and the message starts with the quoted input.
        IllegalArgumentException bad = assertThrows(IllegalArgumentException.class, () -> DurationParser.parseTicks("3d"));
        assertTrue(bad.getMessage().startsWith("invalid duration '3d'"));
    }

    @Test
    void presetForms() {
        // A bare string works as a whole chat line or action bar, but never as a chat preset,
        // which needs the map form.
        assertEquals(new LineSpec("plain", null, null, null), PresetParser.parseLine("plain"));
        assertEquals("bar", PresetParser.parseActionBar("bar").text());
        assertNull(PresetParser.parseMessage("a bare string is no chat preset"));

        // The quoted volume "0.5" is still read as a number, and a line's single tooltip string
        // becomes a one-item list.
        MessageSpec map = PresetParser.parseMessage(yaml("""
                lines:
                  - first
                  - { text: second, tooltip: tip, url: "https://example.org", run-command: spawn }
                tooltip: [ a, b ]
                volume: "0.5"
                min-players: 2
                frames: false
                """));
        assertEquals(List.of(new LineSpec("first", null, null, null),
                new LineSpec("second", List.of("tip"), "https://example.org", "spawn")), map.lines());
        assertEquals(List.of("a", "b"), map.tooltip());
        assertEquals(0.5f, map.volume());
        assertEquals(2, map.minPlayers());
        assertEquals(Boolean.FALSE, map.framesOverride());
        assertNull(map.icon());

        // An icon list gives inline rows with neither a head nor an image source.
        ChatIconSpec inline = PresetParser.parseMessage(yaml("{ lines: [ x ], icon: [ \"<red>##\", \"<blue>##\" ] }")).icon();
        assertEquals(List.of("<red>##", "<blue>##"), inline.lines());
        assertFalse(inline.hasHead() || inline.hasPng());

        // head: true aims at the <player> placeholder and gives an icon 8 wide.
        ChatIconSpec head = PresetParser.parseMessage(yaml("{ lines: [ x ], head: true, head-overlay: false }")).icon();
        assertEquals("<player>", head.headTarget());
        assertFalse(head.headOverlay());
        assertEquals(8, head.width());

        assertEquals("logo.png", PresetParser.parseMessage(yaml("{ lines: [ x ], icon: { image: logo.png } }")).icon().pngPath());
    }

    private static Object yaml(String text) {
        Map<String, Object> map = new Yaml().load(text);
        return map;
    }

    @Test
    void versionOrder() {
        // A release ranks above its own prerelease, and a leading v is ignored. Parts compare as
        // numbers (10 > 9), missing parts count as zero, and +build metadata does not make a
        // version newer.
        assertTrue(VersionCompare.isNewer("2.7.0", "2.7.0-beta"));
        assertTrue(VersionCompare.compare("2.7.0-rc1", "2.6.9") > 0);
        assertTrue(VersionCompare.isNewer("v2.10.0", "2.9.9"));
        assertEquals(0, VersionCompare.compare("2.6", "2.6.0"));
        assertFalse(VersionCompare.isNewer("2.6.0+build5", "2.6.0"));
    }

    @Test
    void lineWrapperBreaksAtThePixelBudget() {
        Component line = MiniMessageAdapter.render("<gray>aaaa bbbb <red>cccc</red> dddd</gray>");
        // "aaaa " is 24 px and "aaaa bbbb" 54 px: a 40 px budget breaks after each word.
        List<Component> rows = LineWrapper.wrap(line, 40);
        assertEquals(List.of("aaaa", "bbbb", "cccc", "dddd"), rows.stream().map(MiniMessageAdapter::toPlainText).toList());
        for (Component row : rows) {
            assertTrue(LineWrapper.plainWidth(MiniMessageAdapter.toPlainText(row)) <= 40);
        }
        // The colour survives the split: the third row keeps the red span, and the fourth returns
        // to the surrounding gray.
        assertEquals(NamedTextColor.RED, rows.get(2).children().get(0).color());
        assertEquals(NamedTextColor.GRAY, rows.get(3).children().get(0).color());

        // Twenty x's with no space to break at still split, into two rows at a 60 px budget.
        assertEquals(2, LineWrapper.wrap(Component.text("x".repeat(20)), 60).size());
    }
}
