// Stand-in for the engine's sound (not part of this project): there is no device, so a sound that
// plays prints one line with its name, volume and pan.
package sound;

import rs.core.LogKt;
import java.util.Locale;

public class Sound {
    private final String name;
    private float volume = 1f;
    private float pan;
    private int loopCount;

    public Sound(String name) { this.name = name; }

    public String getName() { return name; }

    public void setVolume(float volume) { this.volume = volume; }

    public void setPan(float pan) { this.pan = pan; }

    public void setLoopCount(int loopCount) { this.loopCount = loopCount; }

    public void stop() {
        LogKt.p("sound " + name + " stopped");
    }

    public void play() {
        LogKt.p(String.format(Locale.ROOT, "sound %s volume=%.2f pan=%.2f%s", name, volume, pan, loopCount < 0 ? " loop" : ""));
    }
}
