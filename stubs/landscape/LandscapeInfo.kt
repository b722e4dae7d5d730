// Stand-in for the landscape host's info of a landscape (not part of this project): its custom
// JSON, which the host keeps in memory for as long as it runs.
package landscape

import kotlinx.serialization.json.JsonObject

class LandscapeInfo {
    var customJson: JsonObject? = null
    /** Keeps the changes: held in memory already, there is nowhere else to write them. */
    fun apply() {}
}
