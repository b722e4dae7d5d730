// Stand-in for the engine's runtime flags (not part of this project).
package util;

public final class RuntimeFlags {
    /** Set when automated tests drive the landscape. */
    public static boolean isTestMode;

    private RuntimeFlags() {}
}
