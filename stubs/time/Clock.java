// Stand-in for the engine's clock (not part of this project): the seeded clock, and the wall
// clock that a timelapse sets, which runs on with the simulated time.
package time;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import runtime.Platform;

public final class Clock {
    private static long offsetMs;

    private Clock() {}

    /** The engine's clock: the epoch that the host's seed sets plus the simulated time. */
    public static long currentTimeMillis() { return util.RandomSeedSource.now(); }

    /** The time in ms of a date and time of day (month 1 to 12), counted in UTC. */
    public static long dateMs(int year, int month, int day, int hour, int minute, int second) {
        return LocalDateTime.of(year, month, day, hour, minute, second).toEpochSecond(ZoneOffset.UTC) * 1000L;
    }

    public static void setTime(long timeMs) {
        offsetMs = timeMs - Platform.currentTimeMs();
        rs.core.LogKt.p("clock: set to " + java.time.Instant.ofEpochMilli(timeMs) + " (UTC)");
    }

    /** The wall clock's time in ms (UTC). */
    public static long now() { return offsetMs + Platform.currentTimeMs(); }
}
