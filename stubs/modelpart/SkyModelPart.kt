// Stand-in for the renderer's sky model part (not part of this project): the layer of the sky
// that holds its model's controller.
package modelpart

import sky.Sky
import sky.SkyPart

class SkyModelPart(private val sky: Sky) : SkyPart("model") {
    fun getController(): sky.SkyModel.Controller = sky.getModel().getController()
}
