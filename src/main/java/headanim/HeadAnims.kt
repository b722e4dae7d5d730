package headanim

/**
 * Names of the village characters' animations that the head and hand tracks follow.
 */
object HeadAnims {
    /** Body animations of going home: through the scene, straight in, and straight in from the other side. */
    val homeInTracks = listOf("home_in/scene", "home_in/direct", "home_in/direct_back")

    /** Body animations of the scenes that carry items in the hands the way sitting on the bench does. */
    val sceneTracks = listOf("scene/stand", "scene/look", "scene/wave")

    /** Head turns on track 3: to the left, forward (the pose turns come back to), to the right, and over the right shoulder. */
    val turnTracks = listOf("tracks/head/turn_left", "tracks/head/forward", "tracks/head/turn_right", "tracks/head/turn_back")
}
