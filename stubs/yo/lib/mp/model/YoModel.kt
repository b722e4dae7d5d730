// Stand-in for the landscape host's app model (not part of this project): its locations, which
// it keeps in memory; saving prints them.
package yo.lib.mp.model

import locations.SceneLocation

object YoModel {
    val locationManager = LocationManager()

    class LocationManager {
        val locations = mutableListOf<SceneLocation>()
        private var valid = true

        /** The locations have changed. */
        fun invalidate() {
            valid = false
        }

        fun save() {
            if (valid) return
            valid = true
            rs.core.p("locations saved: " + locations.joinToString { it.getInfo().name })
        }
    }
}
