// Stand-in for the engine's display-object name hash (not part of this project).
package names;

public final class NameHash {
    private NameHash() {}

    public static int of(String name) { return name == null ? 0 : name.hashCode(); }
}
