// Stand-in for the engine's facing helpers (not part of this project): 1 faces left, 2 right.
package direction

fun directionSign(direction: Int): Int = if (direction == 2) 1 else -1

fun flipDirection(direction: Int): Int = if (direction == 2) 1 else 2
