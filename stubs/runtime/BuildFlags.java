// Stand-in for the engine's build flags (not part of this project); the host example sets them.
package runtime;

public final class BuildFlags {
    public static boolean isDebug;
    public static boolean isTrace;

    private BuildFlags() {}
}
