package welrirex.model;

import java.util.List;

/**
 * Action-bar content.
 */
public record ActionBarSpec(
  String text,
  String permission,
  List<String> worlds,
  List<String> servers,
  String sound,
  float volume,
  float pitch,
  Integer minPlayers,
  Integer maxPlayers
) {}
