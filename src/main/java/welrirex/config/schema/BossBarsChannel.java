/*
 * Record that maps names to boss bar presets; EMPTY has none.
 */
package welrirex.config.schema;

import java.util.Map;

public record BossBarsChannel(Map<String, BossBarPreset> presets) {

    public static final BossBarsChannel EMPTY = new BossBarsChannel(Map.of());
}
