// Stand-in for the renderer's moon (not part of this project): a blank layer of the sky.
package moon

import sky.Sky
import sky.SkyPart

class MoonPart(sky: Sky) : SkyPart("moon")
