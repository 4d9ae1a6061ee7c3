/*
 * Checks SceneScheduler.ticksUntilNext for a daily time in another zone, both later today and
 * already passed.
 */
package welrirex.scheduler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class SceneSchedulerTest {

    @Test
    void dailyTimesCountFromNowInTheirZone() {
        ZoneId tokyo = ZoneId.of("Asia/Tokyo");
        ZonedDateTime later = ZonedDateTime.now(tokyo).plusHours(2);
        long ticks = SceneScheduler.ticksUntilNext(later.getHour(), later.getMinute(), tokyo);
        // The target drops its seconds, so the wait can fall up to a minute short of two hours.
        // The lower bound allows 61 s of that, in ticks at 20 per second.
        assertTrue(ticks > (2 * 3600 - 61) * 20L && ticks <= 2 * 3600 * 20L, String.valueOf(ticks));
        assertReachesTarget(later, ticks);

        ZonedDateTime earlier = ZonedDateTime.now(tokyo).minusHours(1);
        // A minute that passed an hour ago rolls to tomorrow, about 23 hours away.
        long tomorrow = SceneScheduler.ticksUntilNext(earlier.getHour(), earlier.getMinute(), tokyo);
        assertTrue(tomorrow > (23 * 3600 - 61) * 20L && tomorrow <= 23 * 3600 * 20L, String.valueOf(tomorrow));
        assertReachesTarget(earlier.plusDays(1), tomorrow);
    }

    /** The wait, counted from after the call, ends at or after the minute it aims at, never before. */
    private static void assertReachesTarget(ZonedDateTime day, long ticks) {
        ZonedDateTime target = day.withSecond(0).withNano(0);
        // ticks × 50 ms turns the wait back into time measured from now.
        ZonedDateTime end = ZonedDateTime.now(day.getZone()).plusNanos(ticks * 50_000_000L);
        assertFalse(end.isBefore(target), end + " is before " + target);
    }
}
