package welrirex.libs.snakeyaml.parser;

import welrirex.libs.snakeyaml.events.Event;

public interface Parser {

  /**
   * Check if the next event is one of the given types.
   */
  public boolean checkEvent(Event.ID choice);

  /**
   * Return the next event, but do not delete it from the stream.
   *
   */
  public Event peekEvent();

  /**
   * Return the next event and delete it from the stream.
   *
   */
  public Event getEvent();

}
