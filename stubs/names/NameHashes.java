// Stand-in for the engine's display-object name hash (not part of this project), by another name.
package names;

public final class NameHashes {
    private NameHashes() {}

    public static int hashOf(String name) { return NameHash.of(name); }
}
