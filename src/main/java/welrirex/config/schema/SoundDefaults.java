/*
 * Record that holds a channel's default sound, volume and pitch.
 */
package welrirex.config.schema;

public record SoundDefaults(String sound, float volume, float pitch) {

    /**
     * Has no sound, with volume and pitch both set to 1.
     */
    public static final SoundDefaults NONE = new SoundDefaults(null, 1f, 1f);
}
