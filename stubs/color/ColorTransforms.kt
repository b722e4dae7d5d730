// Stand-in for the engine's color helpers (not part of this project).
package color

import util.ColorUtils

/** A transform that keeps the colors and multiplies the alpha. */
fun createColorTransform(alpha: Float): FloatArray = ColorUtils.colorTransform(alpha)
