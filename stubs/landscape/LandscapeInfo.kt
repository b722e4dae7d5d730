// Stand-in for the landscape host's info of a landscape (not part of this project): its custom
// JSON, which the host keeps for as long as it runs once it is applied.
package landscape

import kotlinx.serialization.json.JsonObject

class LandscapeInfo {
    var customJson: JsonObject? = null
    var applied: JsonObject? = null
        private set

    /** Keeps the changes. */
    fun apply() {
        applied = customJson
    }
}
