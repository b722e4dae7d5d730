// Stand-in for the landscape host's debug flags (not part of this project).
package debug;

public final class DebugFlags {
    /** The landscape shows winter, whatever season its model has. */
    public static boolean winterMode;

    private DebugFlags() {}
}
