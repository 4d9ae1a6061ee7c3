/*
 * Record that holds one boss bar preset's settings, with default values and aliases for the
 * progress bounds.
 */
package welrirex.config.schema;

import java.util.List;

public record BossBarPreset(
        String text,
        String color,
        String overlay,
        double progressFrom,
        double progressTo,
        boolean animated,
        long durationTicks,
        String permission,
        List<String> worlds,
        List<String> servers,
        String sound,
        float volume,
        float pitch,
        Integer minPlayers,
        Integer maxPlayers
) {

    public static final long DEFAULT_DURATION_TICKS = 200L;
    public static final String DEFAULT_COLOR = "PURPLE";
    public static final String DEFAULT_OVERLAY = "PROGRESS";

    /**
     * Returns progressFrom under another name; endProgress does the same for progressTo.
     */
    public double startProgress() { return progressFrom; }
    public double endProgress() { return progressTo; }
}
