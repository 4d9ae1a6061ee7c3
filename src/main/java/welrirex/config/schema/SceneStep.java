/*
 * Record for one scene step: a tick offset plus optional references to presets.
 */
package welrirex.config.schema;

public record SceneStep(
        long atTicks,
        String chatRef,
        String titleRef,
        String actionBarRef,
        String bossBarRef,
        String note
) {

    /**
     * True when at least one of the four preset references is set; atTicks and note do not count.
     */
    public boolean hasAny() {
        return chatRef != null || titleRef != null || actionBarRef != null || bossBarRef != null;
    }
}
