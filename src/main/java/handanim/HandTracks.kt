/*
 * Holds the one list of leaving-home body animations, which HeadAnims also hands out.
 */
package handanim

/**
 * Names of the body animations that the hand tracks follow.
 */
object HandTracks {
    private val homeOut = listOf("home_out/happy", "home_out/sad", "home_out/default")

    /** Body animations of leaving home: happy, sad and plain. */
    fun homeOut(): List<String> = homeOut
}
