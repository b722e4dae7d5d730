// Stand-in for the engine's facing helper (not part of this project): 1 faces left, 2 right.
package common

fun opposite(direction: Int): Int = if (direction == 2) 1 else 2
