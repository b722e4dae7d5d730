// Stand-in for the engine's asset store (not part of this project): the art is missing, so each
// symbol is a blank container whose parts are blank objects, named as a placeholder list gives.
package rs.lib.mp.pixi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetStore {
    private final Map<String, List<String>> symbols = new HashMap<>();

    /** One line a symbol: its name, then the names of its parts. */
    AssetStore(List<String> lines) {
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) continue;
            List<String> words = List.of(line.trim().split("\\s+"));
            symbols.put(words.get(0), words.subList(1, words.size()));
        }
    }

    /** A new instance of the symbol, or null when the store has no such symbol. */
    public DisplayObject createInstance(String symbol) {
        List<String> parts = symbols.get(symbol);
        if (parts == null) return null;
        Container instance = new Container();
        instance.setName(symbol);
        for (String name : parts) {
            DisplayObject part = new DisplayObject();
            part.setName(name);
            instance.addChild(part);
        }
        return instance;
    }
}
