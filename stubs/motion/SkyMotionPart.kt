// Stand-in for the renderer's sky motion (not part of this project): a blank layer of the sky.
package motion

import sky.Sky
import sky.SkyPart

class SkyMotionPart(sky: Sky) : SkyPart("sky_motion")
