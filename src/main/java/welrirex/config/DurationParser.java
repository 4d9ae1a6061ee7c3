/*
 * Converts duration settings into game ticks at 20 ticks per second. Plain numbers count as
 * seconds, and strings may carry an optional ms, s, m, h or t suffix.
 */
package welrirex.config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DurationParser {
  /**
   * Unit letters match case-insensitively; the number may have a decimal part but no sign or
   * exponent.
   */
  private static final Pattern PATTERN =
      Pattern.compile("^\\s*(\\d+(?:\\.\\d+)?)\\s*(ms|s|m|h|t)?\\s*$", Pattern.CASE_INSENSITIVE);

  private DurationParser() {}

  public static long parseTicks(Object raw) {
    if (raw == null) {
      throw new IllegalArgumentException("duration is null");
    }

    if (raw instanceof Number n) {
      double seconds = n.doubleValue();
      if (seconds < 0) {
        throw new IllegalArgumentException("duration cannot be negative: " + seconds);
      }
      // Numbers are seconds, so 2.5 becomes 50 ticks; the result is rounded to the nearest tick.
      return Math.round(seconds * 20.0D);
    }

    String text = raw.toString().trim();
    if (text.isEmpty()) {
      throw new IllegalArgumentException("duration is empty");
    }

    Matcher m = PATTERN.matcher(text);
    if (!m.matches()) {
      throw new IllegalArgumentException(
          "invalid duration '" + text + "' (expected e.g. 500ms, 2s, 5m, 1h, 40t)");
    }
    double value = Double.parseDouble(m.group(1));
    if (value < 0) {
      throw new IllegalArgumentException("duration cannot be negative: " + text);
    }
    String unit = m.group(2);
    if (unit == null) {
      return Math.round(value * 20.0D);
    }
    return switch (unit.toLowerCase()) {
      // One tick is 50 ms, so 75ms gives 1.5 and rounds to 2 ticks; 5m gives 6000.
      case "ms" -> Math.round(value / 50.0D);
      case "s" -> Math.round(value * 20.0D);
      case "m" -> Math.round(value * 20.0D * 60.0D);
      case "h" -> Math.round(value * 20.0D * 3600.0D);
      case "t" -> Math.round(value);
      default -> throw new IllegalArgumentException("unknown duration unit: " + unit);
    };
  }

  /**
   * Only null falls back to the default; empty or malformed text still throws.
   */
  public static long parseTicks(Object raw, long defaultTicks) {
    if (raw == null) {
      return defaultTicks;
    }
    return parseTicks(raw);
  }
}
