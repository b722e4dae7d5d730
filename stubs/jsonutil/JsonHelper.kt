// Stand-in for the engine's JSON helpers (not part of this project), on kotlinx.serialization.
package jsonutil

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object JsonHelper {
    /** The entries of an object to change, empty for none. */
    fun toMap(json: JsonObject?): MutableMap<String, JsonElement> = json?.toMutableMap() ?: mutableMapOf()

    fun putLong(map: MutableMap<String, JsonElement>, key: String, value: Long) {
        map[key] = JsonPrimitive(value)
    }
}
