/*
 * Root record that groups the four message channels, the named scenes and the update settings, and
 * builds the banner lines logged at load. summaryLines reads the preset count of each channel and
 * then calls summarizeScenes to split the scenes by trigger kind. empty() gives a config in which
 * each part is an empty or default instance, so these calls find no null part.
 */
package welrirex.config.schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public record Config(
        String serverName,
        ChatChannel chat,
        TitlesChannel titles,
        ActionBarsChannel actionbars,
        BossBarsChannel bossbars,
        Map<String, Scene> scenes,
        UpdateSettings update
) {

    public static final int VERSION = 10;

    public static Config empty() {
        return new Config(
                "",
                ChatChannel.EMPTY,
                TitlesChannel.EMPTY,
                ActionBarsChannel.EMPTY,
                BossBarsChannel.EMPTY,
                Map.of(),
                UpdateSettings.DEFAULT
        );
    }

    /**
     * Builds the banner top to bottom: a blank line, a rule, the version and platform line, an
     * optional server line, the four channel counts, the scene total with its breakdown, a closing
     * rule and a blank line.
     */
    public List<String> summaryLines(String pluginVersion, String platformName) {
        List<String> out = new ArrayList<>();
        out.add("");
        out.add("========================================================");
        out.add("  Broadcast++ v" + pluginVersion + " loaded on " + platformName);
        // The server line appears only when a server name is set; null or "" drops it.
        if (serverName != null && !serverName.isEmpty()) {
            out.add("  Server:  " + serverName);
        }
        out.add("  ----------------------------------------------------");
        // %-10s pads the label to ten characters so the counts line up, and only a count of
        // exactly one drops the plural. For example, a count of 1 gives "chat:      1 preset" and
        // a count of 0 gives "0 presets".
        out.add(String.format("  %-10s %d preset%s", "chat:", chat.presets().size(),
                chat.presets().size() == 1 ? "" : "s"));
        out.add(String.format("  %-10s %d preset%s", "title:", titles.presets().size(),
                titles.presets().size() == 1 ? "" : "s"));
        out.add(String.format("  %-10s %d preset%s", "actionbar:", actionbars.presets().size(),
                actionbars.presets().size() == 1 ? "" : "s"));
        out.add(String.format("  %-10s %d preset%s", "bossbar:", bossbars.presets().size(),
                bossbars.presets().size() == 1 ? "" : "s"));
        out.add("  ----------------------------------------------------");
        out.add("  scenes:    " + scenes.size() + " defined");
        // Each breakdown line gets four more spaces of indent, so it sits under the scene total.
        for (String line : summarizeScenes()) {
            out.add("    " + line);
        }
        out.add("========================================================");
        out.add("");
        return out;
    }

    /**
     * Counts the scenes by trigger record and returns one line per kind that has any scenes; kinds
     * with a count of zero are left out.
     */
    private List<String> summarizeScenes() {
        List<String> out = new ArrayList<>();
        int manual = 0;
        int onJoin = 0;
        int every = 0;
        int daily = 0;
        for (Scene s : scenes.values()) {
            SceneTrigger t = s.trigger();
            // The sealed interface permits only these four records, so each non-null trigger
            // matches one branch.
            if (t instanceof SceneTrigger.Manual) manual++;
            else if (t instanceof SceneTrigger.OnJoin) onJoin++;
            else if (t instanceof SceneTrigger.Every) every++;
            else if (t instanceof SceneTrigger.DailyAt) daily++;
        }
        // Lines come out in a fixed order (on-join, interval, daily, manual) whatever the map's
        // iteration order.
        if (onJoin > 0) out.add(onJoin + " on-join");
        if (every > 0) out.add(every + " on interval");
        if (daily > 0) out.add(daily + " daily-scheduled");
        if (manual > 0) out.add(manual + " manual only");
        return out;
    }
}
