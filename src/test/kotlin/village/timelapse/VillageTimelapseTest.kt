/*
 * Plays the village timelapse on a TimelapseHost set to a time-zone offset. It checks what the
 * timelapse prints, the moment it ends on, and that it clears the winter flags and stops the main
 * looper. play() captures System.out the same way HostRun does, while the milking test uses
 * HostRun itself. LifePart's winter state outlives a test, which is why the milking test restores
 * it in a finally.
 */
package village.timelapse

import app.character.LifePart
import debug.DebugFlags
import host.HostRun
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import runtime.Platform
import time.Clock

class VillageTimelapseTest {
    /** Plays the timelapse in a location of that time zone; returns the host and what it printed. */
    private fun play(zoneOffsetHours: Int): Pair<TimelapseHost, String> {
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out, true))
        try {
            val host = TimelapseHost(zoneOffsetHours)
            host.play(VillageTimelapse(host))
            return host to out.toString()
        } finally {
            // Restored in finally so later tests print to the console even if play throws.
            System.setOut(console)
        }
    }

    @Test
    fun timelapseFastForwardsTheAutumnAfternoonToItsEndAndStopsTheLooper() {
        // Both winter flags are set first, so the check below proves the timelapse clears them.
        DebugFlags.winterMode = true
        LifePart.setWinter(true)
        val (host, log) = play(3)
        assertFalse(DebugFlags.winterMode)
        assertFalse(LifePart.isWinter())
        assertTrue(log.contains("view: scale 1.80 pan (324.0, -54.0)"))
        assertTrue(log.contains("screen: season autumn"))
        val moments = Regex("""moment: \S+""").findAll(log).count()
        // More than five moment lines show the time was stepped forward many times.
        assertTrue(moments > 5)
        // It ends 19.5 hours after the reset time (03:40 UTC), clamped: 23:10 UTC as local time.
        val moment = host.getAppModel().getLocationModel().getMomentModel().moment
        assertEquals(Clock.dateMs(2017, 4, 10, 23, 10, 0), moment.getLocalTime())
        // The timelapse completes before the stage is released.
        assertTrue(log.indexOf("timelapse: complete") < log.indexOf("stage: released"))
        assertTrue(log.contains("locations saved: village_summer"))
        assertFalse(Platform.mainThread().getLooper().isRunning)
    }

    @Test
    fun theVillagesWinterKeepsGrandmaFromMilkingInSummer() {
        // Each call makes a fresh noon run, and after 200 s tells whether the milking script was
        // started.
        fun milks() = HostRun("--hour", "12").seconds(200.0).log.contains("run script: grandma_milk_cow")
        assertTrue(milks())
        LifePart.setWinter(true)
        try {
            assertFalse(milks())
        } finally {
            // Setting winter back keeps later tests in the default season.
            LifePart.setWinter(false)
        }
    }

    @Test
    fun clockStartsAt0640InTheLocationsZoneAndAutumnStartsAt13() {
        val log = play(5).second
        // 06:40 at an offset of 5 hours is 5 × 3,600,000 = 18,000,000 ms earlier as an instant.
        val start = Clock.dateMs(2017, 4, 10, 6, 40, 0) - 5 * 3600000L
        assertTrue(log.contains("clock: set to " + java.time.Instant.ofEpochMilli(start)))
        // The first moment line printed must read 13:00 local.
        assertEquals("2017-04-10T13:00", Regex("""moment: (\S+) local""").find(log)!!.groupValues[1])
    }
}
