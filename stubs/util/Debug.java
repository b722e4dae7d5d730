// Stand-in for the engine's debug switches (not part of this project); the host example sets them.
package util;

public final class Debug {
    /** Debug logging. */
    public static boolean enabled;
    public static boolean isDebuggable;
    public static boolean logEnabled;
    public static boolean IS_DEBUG;
    public static boolean ASSERT;
    /** No glow is drawn around shining things. */
    public static boolean noGlow;
    /** No actor controller starts its scripts. */
    public static boolean disableActorScripts;
    /** The horse picks a random pose instead of its usual one. */
    public static boolean randomPose;
    /** Keeps spawners from starting new characters. */
    public static boolean suppressSpawn;
    /** The app's debug mode, in which characters start no scripts by themselves. */
    public static boolean isEnabled;

    /** How many times longer the debug delays last. */
    public static float delayFactor = 1f;

    private Debug() {}
}
