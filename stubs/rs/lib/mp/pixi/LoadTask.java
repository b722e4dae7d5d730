// Stand-in for the engine's texture atlas loading (not part of this project): the atlas of a
// folder loads at once, and each of its textures is a blank placeholder named after it.
package rs.lib.mp.pixi;

import script.Script;

public class LoadTask extends Script {
    private final String path;
    private final Atlas atlas = new Atlas();

    public LoadTask(Object renderer, String path, int scale) { this.path = path; }

    public Atlas getAtlas() { return atlas; }

    @Override
    protected void doStart() { finish(); }

    public class Atlas {
        public String getTexture(String name) { return path + "/" + name; }
    }
}
