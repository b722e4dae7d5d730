// Stand-in for the landscape host's moment model (not part of this project): the moment that the
// landscape shows, in the location's time zone. Live after a reset, it follows the clock; once
// set it stays. An update brings the landscape to the moment's hour; a commit prints the moment
// each time its hour changes.
package moments

import java.time.Instant
import java.time.ZoneOffset
import landscape.Model
import time.Clock

class MomentModel(private val landscape: Model, zoneOffsetHours: Int) {
    val moment = Moment(zoneOffsetHours * 3600000L)
    val timeSpeed = TimeSpeed()
    private var committedHour = -1

    fun update() {
        landscape.hour = moment.getHour()
    }

    fun commit() {
        val hour = (moment.getLocalTime() / 3600000L).toInt()
        if (hour == committedHour) return
        committedHour = hour
        rs.core.p("moment: " + Instant.ofEpochMilli(moment.getLocalTime()).atOffset(ZoneOffset.UTC).toLocalDateTime() + " local")
    }

    class TimeSpeed {
        private var value = 1.0

        fun setValue(value: Double) {
            this.value = value
        }
    }

    class Moment(private val zoneOffsetMs: Long) {
        private var timeMs: Long? = null

        /** Live again: the moment follows the clock. */
        fun reset() {
            timeMs = null
        }

        /** The time in ms (UTC). */
        fun getTime(): Long = timeMs ?: Clock.now()

        /** The time in ms as the location's clocks show it. */
        fun getLocalTime(): Long = getTime() + zoneOffsetMs

        fun setLocalTime(localTimeMs: Long) {
            timeMs = localTimeMs - zoneOffsetMs
        }

        /** The local hour of the day, with its fraction. */
        fun getHour(): Float = Math.floorMod(getLocalTime(), DAY_MS) / 3600000f

        /** The same local day, at that hour. */
        fun setHour(hour: Float) {
            setLocalTime(getLocalTime() - Math.floorMod(getLocalTime(), DAY_MS) + (hour * 3600000L).toLong())
        }

        /** The moment's time is fixed: it no longer follows the clock. */
        fun flush() {
            timeMs = getTime()
        }
    }

    private companion object {
        const val DAY_MS = 86400000L
    }
}
