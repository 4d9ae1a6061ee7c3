package welrirex.model;

/**
 * Title fade-in, stay and fade-out times, in ticks (1 tick = 50 ms).
 */
public record TitleTimes(int fadeIn, int stay, int fadeOut) {}
