package headanim

import handanim.HandTracks

/**
 * Names of the village characters' animations that the head and hand tracks follow.
 */
object HeadAnims {
    /**
     * Body animations of going home: through the scene, straight in, straight in from the other
     * side, and the scene variants (the last one with the pig at the door).
     */
    val homeInAnims = listOf(
        "home_in/scene",
        "home_in/direct",
        "home_in/direct_back",
        "home_in/scene_2",
        "home_in/scene_pig",
        "home_in/scene_pig2"
    )

    /** The first three: the home-in animations that the hand tracks follow. */
    val homeInTracks = homeInAnims.take(3)

    /** Body animations of leaving home: happy, sad and plain. */
    val homeOutAnims = HandTracks.homeOut()

    /** Body animations of the scenes that carry items in the hands the way sitting on the bench does. */
    val sceneTracks = listOf("scene/stand", "scene/look", "scene/wave")

    /** Head turns on track 3: to the left, forward (the pose turns come back to), to the right, and over the right shoulder. */
    val turnTracks = listOf("tracks/head/turn_left", "tracks/head/forward", "tracks/head/turn_right", "tracks/head/turn_back")

    /** Slots of the skin that the naked tint covers. */
    val tintSlots = listOf("body", "arm_l", "arm_r", "leg_l", "leg_r")

    /** The head animations. */
    fun names(): List<String> = turnTracks
}
