// Stand-in for the engine's sound helper (not part of this project).
package sound

object SoundUtils {
    /** Plays a sound of the manager at a volume; loop -1 repeats it. */
    fun play(manager: SoundManager, name: String, volume: Float, loop: Int = 0): Sound {
        val sound = manager.createSound(name)
        sound.setVolume(volume)
        sound.setLoopCount(loop)
        sound.play()
        return sound
    }
}
