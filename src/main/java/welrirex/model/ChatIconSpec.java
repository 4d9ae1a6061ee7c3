/*
 * Normalizes icon settings in the compact constructor so the accessors below and any renderer can
 * rely on non-null, bounded values. Non-empty lines, a PNG path or a head target each mark an icon
 * source.
 */
package welrirex.model;

import welrirex.text.LineWrapper;

import java.util.List;

/**
 * A monochrome pixel icon rendered in chat, taken from inline lines, a PNG
 * or a player head.
 */
public record ChatIconSpec(
  List<String> lines,
  String pngPath,
  String headTarget,
  boolean headOverlay,
  int width,
  int height,
  int alphaThreshold,
  String pixel,
  String transparent,
  String gap,
  int chatWidth
) {

  public static final int DEFAULT_SIZE = 8;
  public static final int MAX_SIZE = 32;
  public static final int DEFAULT_ALPHA_THRESHOLD = 16;
  public static final String DEFAULT_PIXEL = "█";
  public static final String DEFAULT_TRANSPARENT = " ";
  public static final String DEFAULT_GAP = " ";

  public ChatIconSpec {
    lines = lines == null ? List.of() : List.copyOf(lines);
    // Blank paths and head targets are stored as null, so the has-checks below need only look for
    // null in practice.
    pngPath = pngPath == null || pngPath.isBlank() ? null : pngPath.trim();
    headTarget = headTarget == null || headTarget.isBlank() ? null : headTarget.trim();
    width = clampSize(width <= 0 ? DEFAULT_SIZE : width);
    // Height falls back to the width after that width is clamped, so width 40 with height 0 gives
    // a 32 by 32 icon.
    height = clampSize(height <= 0 ? width : height);
    alphaThreshold = Math.max(0, Math.min(255, alphaThreshold));
    pixel = pixel == null || pixel.isEmpty() ? DEFAULT_PIXEL : pixel;
    transparent = transparent == null ? DEFAULT_TRANSPARENT : transparent;
    gap = gap == null ? DEFAULT_GAP : gap;
    // Zero or a negative value selects the wrapper's default. Any other value is clamped, so 50
    // becomes 80 and 2000 becomes 1000.
    chatWidth = chatWidth <= 0 ? LineWrapper.DEFAULT_CHAT_WIDTH : Math.max(80, Math.min(1000, chatWidth));
  }

  public boolean hasInlineLines() {
      return !lines.isEmpty();
  }

  public boolean hasPng() {
      return pngPath != null && !pngPath.isEmpty();
  }

  public boolean hasHead() {
      return headTarget != null && !headTarget.isEmpty();
  }

  private static int clampSize(int value) {
    return Math.max(1, Math.min(MAX_SIZE, value));
  }
}
