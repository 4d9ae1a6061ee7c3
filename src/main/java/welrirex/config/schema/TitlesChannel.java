/*
 * Record that holds the default title times and the named title presets.
 */
package welrirex.config.schema;

import welrirex.model.TitleSpec;
import welrirex.model.TitleTimes;

import java.util.Map;

public record TitlesChannel(
        TitleTimes defaults,
        Map<String, TitleSpec> presets
) {

    public static final TitleTimes DEFAULT_TIMES = new TitleTimes(10, 70, 20);
    /**
     * An empty channel still carries DEFAULT_TIMES as its defaults, not null.
     */
    public static final TitlesChannel EMPTY = new TitlesChannel(DEFAULT_TIMES, Map.of());
}
