// Stand-in for the landscape host's view transform (not part of this project): the scale of the
// landscape and where it is panned to.
package yo.lib.mp.model.landscape

import geom.Vector2

class LandscapeTransform {
    var scale = 1f
    private var pan = Vector2(0f, 0f)

    fun setPan(pan: Vector2) {
        this.pan = pan
    }

    override fun toString() = String.format(java.util.Locale.ROOT, "scale %.2f pan (%.1f, %.1f)", scale, pan.data[0], pan.data[1])
}
