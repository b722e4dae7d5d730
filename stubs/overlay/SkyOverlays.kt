// Stand-in for the renderer's sun and clouds (not part of this project): blank layers of the
// sky, drawn with the loaded placeholder textures.
package overlay

import rs.lib.mp.pixi.AtlasTexture
import rs.lib.mp.pixi.OvercastTexture
import sky.Sky
import sky.SkyPart

class SunPart(sky: Sky, texture: AtlasTexture) : SkyPart("sun")

class CloudPart(sky: Sky, texture: OvercastTexture) : SkyPart("clouds")
