// Stand-in for the engine's debug switches (not part of this project); the host example sets them.
package util;

public final class Debug {
    public static boolean enabled;

    private Debug() {}
}
