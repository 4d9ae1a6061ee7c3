/*
 * Record for a scene: its trigger, filters for playing it and its ordered steps.
 */
package welrirex.config.schema;

import java.util.List;

public record Scene(
        String description,
        SceneTrigger trigger,
        boolean cycle,
        boolean random,
        Integer minPlayers,
        Integer maxPlayers,
        List<String> worlds,
        List<String> servers,
        String permission,
        List<SceneStep> steps
) {

    /**
     * Replaces a null steps list with an empty list and a null trigger with MANUAL, so callers can
     * read both without null checks; the worlds and servers lists stay as given.
     */
    public Scene {
        if (steps == null) steps = List.of();
        if (trigger == null) trigger = SceneTrigger.MANUAL;
    }
}
