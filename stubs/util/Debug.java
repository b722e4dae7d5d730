// Stand-in for the engine's debug switches (not part of this project); the host example sets them.
package util;

public final class Debug {
    /** Debug logging. */
    public static boolean enabled;
    public static boolean isDebuggable;
    /** The app's debug mode, in which characters start no scripts by themselves. */
    public static boolean isEnabled;

    private Debug() {}
}
