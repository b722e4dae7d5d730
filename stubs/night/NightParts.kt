// Stand-in for the renderer's night sky (not part of this project): blank layers of the sky.
package night

import sky.Sky
import sky.SkyPart

class StarsPart(sky: Sky) : SkyPart("stars")

class AuroraPart(sky: Sky) : SkyPart("aurora")
