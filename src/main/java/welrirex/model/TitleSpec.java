package welrirex.model;

import java.util.List;

/**
 * Title screen content. Times are in ticks (1 tick = 50 ms).
 */
public record TitleSpec(
  String title,
  String subtitle,
  int fadeIn,
  int stay,
  int fadeOut,
  String permission,
  List<String> worlds,
  List<String> servers,
  String sound,
  float volume,
  float pitch,
  Integer minPlayers,
  Integer maxPlayers
) {}
