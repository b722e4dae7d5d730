// Stand-in for the renderer's sky parts (not part of this project): the art is missing, so each
// part is a blank named layer of the sky.
package sky;

import rs.lib.mp.pixi.Container;

public class SkyPart extends Container {
    public SkyPart(String name) { setName(name); }
}
