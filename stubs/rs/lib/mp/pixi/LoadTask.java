// Stand-in for the engine's asset loading (not part of this project): a folder loads at once.
// Its atlas's textures are blank placeholders named after them; its asset store is the
// placeholder list of symbols in the folder's .txt resource, and without that list the load fails.
package rs.lib.mp.pixi;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import rs.core.task.Task;

public class LoadTask extends Task {
    private final String path;
    private final Atlas atlas = new Atlas();
    private AssetStore assetStore;

    public LoadTask(Object renderer, String path, int scale) { this.path = path; }

    public Atlas getAtlas() { return atlas; }

    public AssetStore getAssetStore() { return assetStore; }

    @Override
    protected void doStart() {
        InputStream in = LoadTask.class.getResourceAsStream("/" + path + ".txt");
        success = in != null;
        if (success) assetStore = new AssetStore(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().toList());
        finish();
    }

    public class Atlas {
        public String getTexture(String name) { return path + "/" + name; }
    }
}
