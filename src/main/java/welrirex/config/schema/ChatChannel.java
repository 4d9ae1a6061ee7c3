/*
 * Record that holds the chat prefix, the frames flag, the sound defaults and the named message
 * presets.
 */
package welrirex.config.schema;

import welrirex.model.MessageSpec;

import java.util.Map;

public record ChatChannel(
        String prefix,
        boolean frames,
        SoundDefaults defaults,
        Map<String, MessageSpec> presets
) {

    /**
     * Uses SoundDefaults.NONE rather than null, so the defaults field is never null here.
     */
    public static final ChatChannel EMPTY = new ChatChannel("", false, SoundDefaults.NONE, Map.of());
}
