// Stand-in for the app's time scale setting (not part of this project): 1 is normal speed, more
// is slower.
package settings;

public final class TimeScale {
    public static float value = 1f;

    private TimeScale() {}
}
