package welrirex.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Lenient conversions of raw YAML values. */
public final class ConfigUtil {

  private ConfigUtil() {}

  /**
   * Numbers and numeric strings count. A fraction is cut toward zero, so "2.9" gives 2 and "-2.9"
   * gives -2. Values past the int range saturate at Integer.MIN_VALUE or MAX_VALUE.
   */
  public static int asInt(Object raw, int def) {
    Double value = asNumber(raw);
    return value == null ? def : value.intValue();
  }

  public static float asFloat(Object raw, float def) {
    Double value = asNumber(raw);
    return value == null ? def : value.floatValue();
  }

  public static double asDouble(Object raw, double def) {
    Double value = asNumber(raw);
    return value == null ? def : value;
  }

  /**
   * Only "true" and "false" are read, in any case and with surrounding spaces. "yes", "1" and a
   * Number all fall back to def.
   */
  public static boolean asBoolean(Object raw, boolean def) {
    if (raw instanceof Boolean b) {
      return b;
    }
    if (raw instanceof String s) {
      String t = s.trim();
      if (t.equalsIgnoreCase("true")) return true;
      if (t.equalsIgnoreCase("false")) return false;
    }
    return def;
  }

  /** Never null: null gives an empty list, a scalar a one-item list, a list its items as strings. */
  public static List<String> toStringList(Object raw) {
    List<String> out = new ArrayList<>();
    for (Object item : normalizeToList(raw)) {
      if (item != null) {
        out.add(String.valueOf(item));
      }
    }
    return out;
  }

  /** Never null: null gives an empty list, a scalar a one-item list, a list a copy of itself. */
  public static List<Object> normalizeToList(Object raw) {
    if (raw == null) return new ArrayList<>();
    // A fresh copy, so a caller can change the result without touching the parsed YAML list. Null
    // items stay here; toStringList drops them.
    if (raw instanceof List<?> list) return new ArrayList<>(list);
    List<Object> out = new ArrayList<>();
    out.add(raw);
    return out;
  }

  /** The value as a map with its keys as text (a name such as {@code 2024} is read as a number), or null when it is not one. */
  public static Map<String, Object> asMap(Object raw) {
    if (!(raw instanceof Map<?, ?> map)) {
      return null;
    }
    Map<String, Object> out = new LinkedHashMap<>();
    // Keys that collapse to the same text keep the last value, and the LinkedHashMap keeps YAML
    // order. A null key becomes "null".
    map.forEach((key, value) -> out.put(String.valueOf(key), value));
    return out;
  }

  /**
   * Null on anything that is neither a Number nor a parseable string, including a blank one, so
   * each caller falls back to its default.
   */
  private static Double asNumber(Object raw) {
    if (raw instanceof Number n) {
      return n.doubleValue();
    }
    if (raw instanceof String s) {
      try {
        return Double.parseDouble(s.trim());
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }
}
