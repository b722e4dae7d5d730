// Stand-in for the engine's facing helper (not part of this project): 1 faces left, 2 right.
package app.core

object Directions {
    /** 1 for facing right (2), -1 for facing left (1). */
    fun sign(direction: Int): Int = runtime.Direction.toSign(direction)
}
