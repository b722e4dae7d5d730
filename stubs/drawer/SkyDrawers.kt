// Stand-in for the renderer's sky drawer (not part of this project): blank layers of the sky.
package drawer

import sky.Sky
import sky.SkyPart

class SkyDrawerContainer(sky: Sky) : SkyPart("drawer_container")

class SkyDrawer(sky: Sky) : SkyPart("drawer")
