package welrirex.model;

import java.util.List;

/**
 * Common shape used by both chat messages and inventory-page entries.
 *
 * <p>{@code text} is a raw MiniMessage string. {@code tooltip} is a list of
 * raw MiniMessage strings.
 */
public record LineSpec(
  String text,
  List<String> tooltip,
  String url,
  String command
) {}
