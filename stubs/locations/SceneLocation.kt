// Stand-in for the landscape host's location (not part of this project): its name, time zone and
// weather (the current weather and the forecast, read from the host's JSON), and a debug state
// that lets a scene's weather stand. A change is printed.
package locations

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class SceneLocation(name: String, private val timeZone: TimeZone) {
    private val info = Info(name)
    private val debugState = DebugState()
    val weather = Weather()

    fun getTimeZone() = timeZone

    fun getInfo() = info

    fun getDebugState() = debugState

    fun notifyChanged() {
        rs.core.p("location: ${info.name}, ${weather.current}, ${weather.forecast}" + if (debugState.enabled) ", weather held" else "")
    }

    class TimeZone(private val offsetHours: Int) {
        fun getOffsetHours() = offsetHours
    }

    class Info(name: String) {
        var name = name
            private set

        fun setName(name: String) {
            this.name = name
        }
    }

    class DebugState {
        /** The weather stays as the scene set it, whatever the weather service says. */
        var enabled = false
    }

    class Weather {
        val current = Current()
        val forecast = Forecast()
    }

    class Current {
        private var json: JsonObject? = null

        fun readJson(json: JsonObject) {
            this.json = json
        }

        override fun toString() = json?.let {
            "weather at ${java.time.Instant.ofEpochMilli(it.getValue("time").jsonPrimitive.long)}: " +
                "${it.getValue("sky").jsonPrimitive.content} ${it.getValue("temperature").jsonPrimitive.float} C"
        } ?: "no weather"
    }

    class Forecast {
        private var json: JsonObject? = null

        fun readForecastJson(json: JsonObject) {
            this.json = json
        }

        override fun toString() = json?.let {
            "forecast from hour ${it.getValue("startHour").jsonPrimitive.float}: " +
                it.getValue("intervals").jsonArray.joinToString { i -> i.jsonObject.getValue("sky").jsonPrimitive.content }
        } ?: "no forecast"
    }
}
