// Stand-in for the engine's facing helper (not part of this project): 1 faces left, 2 right.
package common

object DirectionHelper {
    /** The facing of a sign: 2 for a positive one, 1 otherwise. */
    fun fromInt(sign: Int): Int = if (sign > 0) 2 else 1
}
