package welrirex.libs.snakeyaml.emitter;

import welrirex.libs.snakeyaml.events.Event;

import java.io.IOException;

/**
 * Provide a possibility to change the order in which the events are coming to the emitter.
 */
public interface Emitable {
    /**
     * Emit an event
     *
     * @param event - the event object
     * @throws IOException In case of IO failure
     */
    void emit(Event event) throws IOException;
}
