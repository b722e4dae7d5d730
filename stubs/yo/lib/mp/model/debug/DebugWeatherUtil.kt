// Stand-in for the landscape host's debug weather (not part of this project): dates the host's
// weather data from the moment a scene starts.
package yo.lib.mp.model.debug

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object DebugWeatherUtil {
    /** The current weather, observed at the time in ms. */
    fun adjustCurrentDomStartTime(json: JsonObject, timeMs: Long) = JsonObject(json + ("time" to JsonPrimitive(timeMs)))

    /** The forecast, starting at the hour. */
    fun adjustForecastDomStartTime(json: JsonObject, startHour: Float) = JsonObject(json + ("startHour" to JsonPrimitive(startHour)))
}
