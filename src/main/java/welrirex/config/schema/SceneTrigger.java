/*
 * Sealed set of four trigger kinds for a scene.
 */
package welrirex.config.schema;

import java.time.ZoneId;
import java.time.ZoneOffset;

public sealed interface SceneTrigger {

    /**
     * Shared instances for the two field-less kinds; Scene uses MANUAL when no trigger is given.
     */
    SceneTrigger MANUAL = new Manual();
    SceneTrigger ON_JOIN = new OnJoin();

    record Manual() implements SceneTrigger {
    }

    record OnJoin() implements SceneTrigger {
    }

    record Every(long intervalTicks) implements SceneTrigger {
    }

    record DailyAt(int hour, int minute, ZoneId zone) implements SceneTrigger {

        public static final ZoneId DEFAULT_ZONE = ZoneOffset.UTC;

        /**
         * Uses UTC when no zone is given, so DailyAt(6, 30) is 06:30 UTC.
         */
        public DailyAt(int hour, int minute) {
            this(hour, minute, DEFAULT_ZONE);
        }
    }
}
