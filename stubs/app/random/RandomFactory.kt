// Stand-in for the engine's random helper (not part of this project).
package app.random

import kotlin.random.Random
import kotlin.random.nextInt

object RandomFactory {
    /** A number of the range, both ends included. */
    fun nextInRange(random: Random, range: IntRange): Int = random.nextInt(range)
}
