package welrirex.libs.snakeyaml.events;

import welrirex.libs.snakeyaml.error.Mark;

public abstract class CollectionEndEvent extends Event {

    public CollectionEndEvent(Mark startMark, Mark endMark) {
        super(startMark, endMark);
    }
}
