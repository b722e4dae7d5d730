// Stand-in for the engine's sound manager (not part of this project).
package sound;

public class SoundManager {
    public Sound createSound(String name) { return new Sound(name); }

    public Sound loadSound(String name) { return createSound(name); }
}
