// Stand-in for the engine's sky texture loading (not part of this project): the art is missing,
// so a load finishes at once with a blank placeholder texture named after its path.
package rs.lib.mp.pixi

import rs.core.task.Task

class AtlasTexture(val name: String)

class OvercastTexture(val name: String)

/** Loads the texture of a path. */
abstract class TextureLoadTask<T>(private val path: String, private val make: (String) -> T) : Task() {
    private var texture: T? = null

    override fun doStart() {
        texture = make(path)
        finish()
    }

    fun getTexture(): T = texture ?: error("$path is not loaded")
}

class AtlasLoadTask(path: String) : TextureLoadTask<AtlasTexture>(path, ::AtlasTexture)

class OvercastTextureLoadTask(path: String) : TextureLoadTask<OvercastTexture>(path, ::OvercastTexture)
