package tracks

/**
 * Helpers for the names of the animation tracks.
 */
object TrackNames {
    /** The same animation for the other hand: "left" and "right" swap places in the name. */
    fun flip(name: String): String = name.replace("left", "\u0000").replace("right", "left").replace("\u0000", "right")
}
