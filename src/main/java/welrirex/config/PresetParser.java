/*
 * Turns raw YAML values from preset sections into LineSpec, MessageSpec, ChatIconSpec and
 * ActionBarSpec records. Each public parser accepts either a map with named keys or a bare scalar
 * shorthand, and returns null when the entry has no usable text. Messages pass each line to
 * parseLine and their icon to parseIcon, and fall back to head keys on the message map itself.
 * Alias keys are resolved in order by firstPresent or firstString.
 */
package welrirex.config;

import welrirex.model.ActionBarSpec;
import welrirex.model.ChatIconSpec;
import welrirex.model.LineSpec;
import welrirex.model.MessageSpec;
import welrirex.util.ConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PresetParser {
  private PresetParser() {}

  /**
   * A map entry needs a text key or it is dropped; any other non-null value becomes a line whose
   * text is its string form, with no tooltip, link or command.
   */
  public static LineSpec parseLine(Object obj) {
    if (obj instanceof Map<?, ?> map) {
      Object textObj = map.get("text");
      if (textObj == null) {
        return null;
      }
      String text = textObj.toString();
      List<String> tooltip = ConfigUtil.toStringList(map.get("tooltip"));
      String url = map.containsKey("url") ? String.valueOf(map.get("url")) : null;
      String cmd = map.containsKey("run-command") ? String.valueOf(map.get("run-command")) : null;
      return new LineSpec(text, tooltip, url, cmd);
    }
    if (obj != null) {
      return new LineSpec(obj.toString(), null, null, null);
    }
    return null;
  }

  public static MessageSpec parseMessage(Object obj) {
    if (obj instanceof Map<?, ?> rawMap) {
      Map<String, Object> map = castMap(rawMap);

      // Lines with null or empty text are discarded, and a message left with no lines is rejected
      // entirely by returning null.
      List<Object> rawLines = ConfigUtil.normalizeToList(map.get("lines"));
      List<LineSpec> lines = new ArrayList<>();
      for (Object lineObj : rawLines) {
        LineSpec line = parseLine(lineObj);
        if (line != null && line.text() != null && !line.text().isEmpty()) {
          lines.add(line);
        }
      }
      if (lines.isEmpty()) {
        return null;
      }

      List<String> tooltip = ConfigUtil.toStringList(map.get("tooltip"));
      // An explicit icon key wins; only when it yields nothing are the head keys on the message
      // map read, so head: true alone gives a player-head icon.
      ChatIconSpec icon = parseIcon(map.get("icon"));
      if (icon == null) {
        icon = parseHeadToggle(map);
      }
      String permission = firstString(map, "permission");
      List<String> worlds = ConfigUtil.toStringList(map.get("worlds"));
      List<String> servers = ConfigUtil.toStringList(map.get("servers"));
      String sound = firstString(map, "sound");
      // Message volume and pitch default to 0 when absent, unlike action bars, which default to 1.
      float volume = ConfigUtil.asFloat(map.get("volume"), 0f);
      float pitch = ConfigUtil.asFloat(map.get("pitch"), 0f);
      Integer minPlayers = normalizeBound(map.get("min-players"));
      Integer maxPlayers = normalizeBound(map.get("max-players"));
      boolean usePrefix = ConfigUtil.asBoolean(map.get("use-prefix"), true);
      // Kept as a nullable Boolean so that an absent frames key stays null and can be told apart
      // from an explicit false.
      Boolean framesOverride = map.containsKey("frames") ? ConfigUtil.asBoolean(map.get("frames"), false) : null;

      return new MessageSpec(
          lines,
          tooltip.isEmpty() ? null : tooltip,
          icon,
          permission,
          worlds.isEmpty() ? null : worlds,
          servers.isEmpty() ? null : servers,
          sound,
          volume,
          pitch,
          minPlayers,
          maxPlayers,
          usePrefix,
          framesOverride);
    }
    return null;
  }

  /**
   * Accepts three shapes: a map with full settings, a list of text lines, or a single scalar line;
   * the last two get the default size and characters.
   */
  private static ChatIconSpec parseIcon(Object raw) {
    if (raw == null) {
      return null;
    }
    if (raw instanceof Map<?, ?> rawMap) {
      Map<String, Object> map = castMap(rawMap);

      List<String> lines = ConfigUtil.toStringList(map.get("lines"));
      String pngPath = firstString(map, "png", "image", "file", "path");
      String headTarget = parseHeadTarget(map);
      boolean headOverlay = ConfigUtil.asBoolean(firstPresent(map, "head-overlay", "overlay"), true);
      int width = ConfigUtil.asInt(map.get("width"), ChatIconSpec.DEFAULT_SIZE);
      // Height follows width when the key is absent, so width: 12 alone yields a 12 by 12 icon.
      int height = map.containsKey("height") ? ConfigUtil.asInt(map.get("height"), width) : width;
      int alphaThreshold = ConfigUtil.asInt(map.get("alpha-threshold"), ChatIconSpec.DEFAULT_ALPHA_THRESHOLD);
      String pixel = firstString(map, "char", "pixel");
      String transparent = firstString(map, "transparent", "empty");
      String gap = firstString(map, "gap", "padding");
      int chatWidth = ConfigUtil.asInt(firstPresent(map, "chat-width", "line-width", "wrap-width"), 0);

      // A map icon needs at least one source (text lines, a non-empty image path or a head
      // target), otherwise no icon is produced.
      if (lines.isEmpty() && (pngPath == null || pngPath.isEmpty()) && headTarget == null) {
        return null;
      }
      return new ChatIconSpec(lines, pngPath, headTarget, headOverlay, width, height, alphaThreshold, pixel, transparent, gap, chatWidth);
    }
    if (raw instanceof List) {
      List<String> lines = ConfigUtil.toStringList(raw);
      return lines.isEmpty() ? null : inlineIcon(lines);
    }
    String line = raw.toString();
    return line.isEmpty() ? null : inlineIcon(List.of(line));
  }

  private static ChatIconSpec parseHeadToggle(Map<String, Object> map) {
    String headTarget = parseHeadTarget(map);
    if (headTarget == null) {
      return null;
    }
    boolean overlay = ConfigUtil.asBoolean(firstPresent(map, "head-overlay", "head-hat"), true);
    return new ChatIconSpec(List.of(), null, headTarget, overlay, ChatIconSpec.DEFAULT_SIZE, ChatIconSpec.DEFAULT_SIZE,
        ChatIconSpec.DEFAULT_ALPHA_THRESHOLD, ChatIconSpec.DEFAULT_PIXEL, ChatIconSpec.DEFAULT_TRANSPARENT, ChatIconSpec.DEFAULT_GAP, 0);
  }

  private static ChatIconSpec inlineIcon(List<String> lines) {
    return new ChatIconSpec(lines, null, null, true, ChatIconSpec.DEFAULT_SIZE, ChatIconSpec.DEFAULT_SIZE,
        ChatIconSpec.DEFAULT_ALPHA_THRESHOLD, ChatIconSpec.DEFAULT_PIXEL, ChatIconSpec.DEFAULT_TRANSPARENT, ChatIconSpec.DEFAULT_GAP, 0);
  }

  /**
   * Boolean true maps to the literal <player> target and false to no head; other values are
   * trimmed, and blank ones count as absent.
   */
  private static String parseHeadTarget(Map<String, Object> map) {
    Object raw = firstPresent(map, "head", "player-head", "playerhead", "skin");
    if (raw == null) {
      return null;
    }
    if (raw instanceof Boolean bool) {
      return bool ? "<player>" : null;
    }
    String value = String.valueOf(raw).trim();
    return value.isEmpty() ? null : value;
  }

  /**
   * A map needs non-empty text; a bare non-empty scalar becomes an action bar with volume and
   * pitch of 1 and no filters.
   */
  public static ActionBarSpec parseActionBar(Object obj) {
    if (obj instanceof Map<?, ?> rawMap) {
      Map<String, Object> map = castMap(rawMap);
      Object textObj = map.get("text");
      String text = textObj != null ? textObj.toString() : "";
      if (text.isEmpty()) {
        return null;
      }
      String permission = firstString(map, "permission");
      List<String> worlds = ConfigUtil.toStringList(map.get("worlds"));
      List<String> servers = ConfigUtil.toStringList(map.get("servers"));
      String sound = firstString(map, "sound");
      float volume = ConfigUtil.asFloat(map.get("volume"), 1f);
      float pitch = ConfigUtil.asFloat(map.get("pitch"), 1f);
      Integer minPlayers = normalizeBound(map.get("min-players"));
      Integer maxPlayers = normalizeBound(map.get("max-players"));
      return new ActionBarSpec(text, permission, worlds.isEmpty() ? null : worlds, servers.isEmpty() ? null : servers, sound, volume, pitch, minPlayers, maxPlayers);
    }
    if (obj != null) {
      String text = obj.toString();
      if (!text.isEmpty()) {
        return new ActionBarSpec(text, null, null, null, null, 1f, 1f, null, null);
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> castMap(Map<?, ?> raw) {
    return (Map<String, Object>) raw;
  }

  /**
   * Returns the value under the first key that exists, even if that value is null, so a present
   * but null alias stops the search.
   */
  private static Object firstPresent(Map<String, Object> map, String... keys) {
    for (String key : keys) {
      if (map.containsKey(key)) {
        return map.get(key);
      }
    }
    return null;
  }

  /**
   * Unlike firstPresent, this skips keys whose value is null or renders as an empty string, so
   * png: '' with image: a.png resolves to a.png.
   */
  private static String firstString(Map<String, Object> map, String... keys) {
    for (String key : keys) {
      Object value = map.get(key);
      if (value != null) {
        String out = String.valueOf(value);
        if (!out.isEmpty()) {
          return out;
        }
      }
    }
    return null;
  }

  /**
   * Absent keys, and any value ConfigUtil.asInt resolves to a negative number (including its -1
   * fallback), become null.
   */
  private static Integer normalizeBound(Object raw) {
    if (raw == null) {
      return null;
    }
    int value = ConfigUtil.asInt(raw, -1);
    return value < 0 ? null : value;
  }
}
