package welrirex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat message: its lines, an optional icon and the delivery filters.
 *
 * <p>When an icon is set, the line list is wrapped so that the icon travels
 * with it; the constructor without an icon recovers it from such a list.
 */
public record MessageSpec(
  List<LineSpec> lines,
  List<String> tooltip,
  ChatIconSpec icon,
  String permission,
  List<String> worlds,
  List<String> servers,
  String sound,
  float volume,
  float pitch,
  Integer minPlayers,
  Integer maxPlayers,
  boolean usePrefix,
  Boolean framesOverride
) {
    public MessageSpec {
        lines = lines == null ? List.of() : lines;
        // The icon rides inside the lines list, so lines() alone carries it. A list that already
        // carries an icon is kept as is rather than wrapped again.
        if (icon != null && !(lines instanceof IconCarrier)) {
            lines = new IconLines(lines, icon);
        }
    }

    /**
     * Passing the lines() of another MessageSpec here keeps its icon. Passing a plain list gives
     * no icon.
     */
    public MessageSpec(List<LineSpec> lines, List<String> tooltip, String permission, List<String> worlds, List<String> servers, String sound, float volume, float pitch, Integer minPlayers, Integer maxPlayers, boolean usePrefix, Boolean framesOverride) {
        this(lines, tooltip, iconFrom(lines), permission, worlds, servers, sound, volume, pitch, minPlayers, maxPlayers, usePrefix, framesOverride);
    }

    private static ChatIconSpec iconFrom(List<LineSpec> lines) {
        return lines instanceof IconCarrier carrier ? carrier.icon() : null;
    }

    private interface IconCarrier { ChatIconSpec icon(); }

    private static final class IconLines extends ArrayList<LineSpec> implements IconCarrier {
        private final ChatIconSpec icon;
        private IconLines(List<LineSpec> lines, ChatIconSpec icon) {
            // The entries are copied into a new mutable list, so later changes to the caller's
            // list are not seen.
            super(lines == null ? List.of() : lines);
            this.icon = icon;
        }
        @Override public ChatIconSpec icon() { return icon; }
    }
}
