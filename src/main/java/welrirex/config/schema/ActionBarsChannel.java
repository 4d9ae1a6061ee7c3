/*
 * Record that holds the named action bar presets; EMPTY has none.
 */
package welrirex.config.schema;

import welrirex.model.ActionBarSpec;

import java.util.Map;

public record ActionBarsChannel(Map<String, ActionBarSpec> presets) {

    public static final ActionBarsChannel EMPTY = new ActionBarsChannel(Map.of());
}
