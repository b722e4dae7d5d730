/*
 * Builds and plays a scripted grandpa fitness scene on a Spine actor. refreshVisibility picks the
 * node and offset where he stands and his skin. It then queues a mood, workout or lotus routine
 * according to mode 0, 1 or 2. States 2000 and above are handled in setState, which plays clips on
 * track 0 and often clears velocity, while lower states go to GrandpaScene. onTick advances track
 * 0, recomputes animScale from speedScale and slides worldX during the two moonwalk states.
 * trackMoonwalk and moonwalkStart are written by setState and read by onTick, so a moonwalk state
 * must be entered before onTick handles it.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import app.mood.Mood
import geom.Vector2
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import rs.core.log
import rs.lib.mp.spine.SpineTrackEntry
import util.Debug
import util.RandomSeedSource

/**
 * Grandpa's workout scene.
 */
class GrandpaWorkout(controller: ActorController, actor: SpineActor, private val mode: Int, private val mood: Mood, flags: Int = 0) :
    GrandpaScene("grandpa_workout", controller, actor, flags) {
    /**
     * Entries are looked up by position in setState, getAnimationSpeed and shouldTrackHeadAnim, so
     * inserting or reordering names changes which clip those methods play or check. State 2024
     * indexes this array with its parameter, so 4 selects mini_scene/sweat.
     */
    private val animationNames = arrayOf(
        "fitness/wheel/wheel_idle",
        "fitness/wheel/wheel_start",
        "fitness/wheel/wheel_finish",
        "fitness/lotos_face_finish",
        "mini_scene/sweat",
        "fitness/headstand",
        "fitness/workout_1",
        "fitness/workout_2",
        "fitness/workout_3",
        "fitness/workout_4",
        "fitness/press_finish",
        "fitness/workout_plank_finish",
        "fitness/slopes",
        "fitness/sit_up1",
        "fitness/moon_walk",
        "fitness/press_start",
        "fitness/workout_plank_start",
        "fitness/breath_after_workout",
        "fitness/lotos_position_start",
        "fitness/lotos_position_idle",
        "fitness/lotos_position_finish",
        "fitness/lotos_face_start",
        "fitness/lotos_face_idle",
        "fitness/lotos_face_idle_levetation",
    )

    /**
     * Assigned in states 2014 and 2015 and read by onTick only in those states; reading it before
     * either has run throws UninitializedPropertyAccessException.
     */
    private lateinit var trackMoonwalk: SpineTrackEntry
    /**
     * Only the value "autumn" changes behaviour, in refreshVisibility; null or any other string
     * gives the normal layout.
     */
    private var variant: String? = null
    /**
     * Captured from positionWithOffset when MOONWALK_R starts; its x is one end of the 70-unit
     * slide in onTick.
     */
    private var moonwalkStart = Vector2()
    /**
     * Speed factor that getSpeedFactor returns for the listed fitness clips; onTick recomputes it
     * as 1 / speedScale, so a speedScale of 2 gives 0.5.
     */
    private var animScale = 1f

    /**
     * Used for the autumn variant instead of a mode routine: WHEEL with parameter 0 plays
     * wheel_start then wheel_finish with no idle loop, and SLOPES follows.
     */
    private fun applyAutumnStates() {
        addCommand(2012, 0)
        addCommand(2011, 0)
    }

    /**
     * Queues each of seven exercise blocks once, in shuffled order; the shuffle uses Kotlin's
     * default Random, while counts and 502 parameters come from rnd seeded by RandomSeedSource.
     * From the second block on, each block is followed with 60% probability by state 2024 with
     * parameter 4 (the sweat clip), so zero to six sweats occur, and BREATH ends the routine.
     */
    private fun playWorkoutRoutine() {
        val rnd = Random(RandomSeedSource.seed())
        var n = 0
        for (i in (0..6).shuffled()) {
            n++
            when (i) {
                0 -> {
                    addCommand(502, rnd.nextInt(2))
                    addCommand(2000, 0)
                    // nextInt's upper bound is exclusive, so 3 to 6 PRESS repetitions fall between
                    // START_PRESS and STOP_PRESS.
                    val nPress = rnd.nextInt(3, 7)
                    for (i3 in 0 until nPress) {
                        addCommand(2002, 0)
                    }
                    addCommand(2001, 0)
                }
                1 -> {
                    addCommand(502, rnd.nextInt(2))
                    addCommand(2004, 0)
                    // Gives 2 to 5 PLANK_IDLE repetitions.
                    val nKeep = rnd.nextInt(2, 6)
                    for (i2 in 0 until nKeep) {
                        addCommand(2005, 0)
                    }
                    addCommand(2006, 0)
                }
                2 -> {
                    addCommand(502, rnd.nextInt(2))
                    addCommand(2011, 0) // slopes
                }
                3 -> {
                    // 1 or 2 idle loops, shared by both wheel passes; the first pass follows
                    // command 502 with 1, the second with 0.
                    val nTimes = rnd.nextInt(1, 3)
                    addCommand(502, 1)
                    addCommand(2012, nTimes) // wheel
                    addCommand(502, 0)
                    addCommand(2012, nTimes) // wheel
                }
                4 -> {
                    addCommand(502, rnd.nextInt(2))
                    addCommand(2013, 0) // sit-up
                }
                5 -> {
                    addCommand(502, 0)
                    addCommand(2014, 0) // moonwalk right
                    addCommand(2015, 0) // moonwalk left
                }
                6 -> {
                    addCommand(502, rnd.nextInt(2))
                    addCommand(2023, 0) // headstand
                }
            }
            if (n >= 2) {
                val prob = rnd.nextFloat()
                if (prob > 0.4f) {
                    addCommand(2024, 4)
                }
            }
        }
        addCommand(2003) // breath after workout
    }

    /**
     * Same shape as playWorkoutRoutine over the four WORKOUT states, but it draws counts and
     * probabilities from the inherited random rather than a newly seeded generator.
     */
    private fun playMoodRoutine() {
        /**
         * sweat
         * fitness/workout_1, fitness/workout_2, fitness/workout_3 , fitness/workout_4
         */
        var n = 0
        for (i in (0..3).shuffled()) {
            n++
            when (i) {
                0 -> {
                    addCommand(502, random.nextInt(2))
                    addCommand(2007, 0)
                }
                1 -> {
                    addCommand(502, random.nextInt(2))
                    addCommand(2008, 0)
                }
                2 -> {
                    addCommand(502, random.nextInt(2))
                    addCommand(2009, 0)
                }
                3 -> {
                    addCommand(502, random.nextInt(2))
                    addCommand(2010, 0)
                }

            }
            if (n >= 2) {
                val prob = random.nextFloat()
                if (prob > 0.4f) {
                    addCommand(2024, 4)
                }
            }
        }
        addCommand(2003) // breath after workout
    }

    /**
     * Only refreshVisibility reads variant, so this must be called before it to take effect.
     */
    fun setVariant(value: String?) {
        variant = value
    }

    private fun playLotosRoutine() {
        val rnd = Random(RandomSeedSource.seed())
        // take(2) on a two-element shuffle keeps both, so both lotus sequences always run, in
        // random order.
        for (i in (0..1).shuffled().take(2)) {
            when (i) {
                0 -> {
                    /**
                     * fitness/lotos_position_start
                     * fitness/lotos_position_idle
                     * fitness/lotos_position_finish
                     */
                    addCommand(2016, 0)
                    // Gives 4 or 5 idle repetitions.
                    val n = rnd.nextInt(4, 6)
                    for (i2 in 0 until n) {
                        addCommand(2017, 0)
                    }
                    addCommand(2018, 0)
                }
                1 -> {
                    /**
                     * fitness/lotos_face_start
                     * fitness/lotos_face_idle
                     * fitness/lotos_face_idle_levetation
                     */
                    addCommand(2019, 0)
                    val n = rnd.nextInt(4, 6)
                    for (i2 in 0 until n) {
                        addCommand(2020, 0)
                    }
                    // Values 0 to 7 out of 10 give an 80% chance of LOTOS2_FLY; otherwise one
                    // extra idle is queued, so the number of clips before LOTOS2_STOP is the same
                    // either way.
                    if (rnd.nextInt(10) < 8) {
                        addCommand(2021, 0)
                    } else {
                        addCommand(2020, 0)
                    }
                    addCommand(2022, 0)
                }
            }
        }
    }


    /**
     * Listed names follow animScale and must match the names passed to playAnimation exactly,
     * including fitness/press_anmation as spelled in state 2002; lotus clips and any name not
     * listed use the base factor.
     */
    override fun getSpeedFactor(track: Int, name: String): Float {
        return when (name) {
            "fitness/press_anmation",
            "fitness/press_start",
            "fitness/press_finish",
            "fitness/workout_1",
            "fitness/workout_2",
            "fitness/workout_3",
            "fitness/workout_4",
            "fitness/slopes",
            "fitness/headstand",
            "fitness/sit_up1",
            "fitness/workout_plank_start",
            "fitness/workout_plank_finish",
            "fitness/wheel",
            "fitness/moon_walk",
            -> animScale
            else -> super.getSpeedFactor(track, name)
        }
    }


    /**
     * State and subState are stored before the switch, so WHEEL and 2024 read their parameter from
     * subState. Start states clear velocity components 0 and 2 and leave component 1; 2001, 2002,
     * 2005, 2006, 2015, 2017, 2018 and 2020 to 2024 leave velocity unchanged.
     */
    override fun setState(newState: Int, param: Int) {
        if (Debug.enabled && isLogEnabled()) log("===" + actor.name + ".setState(" + stateName(newState) + ", " + param + ")")
        if (newState < 2000) {
            super.setState(newState, param)
        } else {
            setCurrentState(newState)
            subState = param
            when (newState) {
                2000 -> {
                    /**
                     * start press
                     * then press several times, then stop
                     */
                    playAnimation(0, animationNames[15], false)
                    val zero = Vector2(0f)
                    velocity[0] = zero[0]
                    velocity[2] = zero[1]
                }

                2001 -> {
                    /**
                     * press stop
                     */
                    playAnimation(0, animationNames[10], false, true)
                }
                2002 -> {
                    // This clip name is not in animationNames, so getRotationAnim hands it to the
                    // base class; the same holds for the plank idle clip in 2005.
                    playAnimation(0, "fitness/press_anmation", false, true)
                }
                2003 -> {
                    playAnimation(0, animationNames[17], false, true)
                    val zero = Vector2(0f)
                    velocity[0] = zero[0]
                    velocity[2] = zero[1]
                }
                2004 -> {
                    /**
                     * start plank
                     */
                    playAnimation(0, animationNames[16], false)
                    val zero = Vector2(0f)
                    velocity[0] = zero[0]
                    velocity[2] = zero[1]
                }

                2005 -> {
                    playAnimation(0, "fitness/workout_plank_idle", false, true)
                }
                2006 -> {
                    /**
                     * end plank
                     */
                    playAnimation(0, animationNames[11], false, true)
                }
                2007 -> {
                    playAnimation(0, animationNames[6], false)
                    val zero = Vector2(0f)
                    velocity[0] = zero[0]
                    velocity[2] = zero[1]
                }
                2008 -> {
                    playAnimation(0, animationNames[7], false)
                    val zero = Vector2(0f)
                    velocity[0] = zero[0]
                    velocity[2] = zero[1]
                }
                2009 -> {
                    playAnimation(0, animationNames[8], false)
                    val zero = Vector2(0f)
                    velocity[0] = zero[0]
                    velocity[2] = zero[1]
                }
                2010 -> {
                    playAnimation(0, animationNames[9], false)
                    val zero = Vector2(0f)
                    velocity[0] = zero[0]
                    velocity[2] = zero[1]
                }
                2011 -> {
                    playAnimation(0, animationNames[12], false)
                    val zero = Vector2(0f)
                    velocity[0] = zero[0]
                    velocity[2] = zero[1]
                }
                2012 -> {
                    val zero = Vector2(0f)
                    velocity[0] = zero[0]
                    velocity[2] = zero[1]
                    playAnimation(0, animationNames[1], false)
                    // The range 1..abs(subState) is empty for 0, so parameter 0 plays only start
                    // and finish, parameter 2 plays start, idle, idle, finish, and a negative
                    // parameter loops by its absolute value.
                    for (i in 1..abs(subState)) {
                        playAnimation(0, animationNames[0], false, true)
                    }
                    playAnimation(0, animationNames[2], false, true)
                }
                2013 -> {
                    playAnimation(0, animationNames[13], false)
                    val zero = Vector2(0f)
                    velocity[0] = zero[0]
                    velocity[2] = zero[1]
                }
                2014 -> {
                    // onTick slides from this position's x while this state lasts.
                    moonwalkStart = positionWithOffset
                    // Kept so onTick can read trackTime and trackRemainingTime; checkNotNull
                    // throws IllegalStateException if no entry is returned.
                    trackMoonwalk = checkNotNull(playAnimation(0, animationNames[14], false))
                    // When rotation/0 completes, direction becomes 2, updateDirection applies it
                    // and the actor switches to state 3; if playAnimation returns null no handler
                    // is attached.
                    val r = playAnimation(0, "rotation/0", false, true)
                    if (r != null) {
                        r.runOnComplete {
                            direction = 2
                            updateDirection()
                            switchState(3)
                        }
                    }
                    val zero = Vector2(0f)
                    velocity[0] = zero[0]
                    velocity[2] = zero[1]
                }
                2015 -> {
                    // Unlike 2014 this neither records moonwalkStart nor clears velocity, and its
                    // completion handler sets direction 1 instead of 2.
                    trackMoonwalk = checkNotNull(playAnimation(0, animationNames[14], false, true))
                    val r = playAnimation(0, "rotation/0", false, true)
                    if (r != null) {
                        r.runOnComplete {
                            direction = 1
                            updateDirection()
                            switchState(3)
                        }
                    }
                }
                2016 -> {
                    playAnimation(0, animationNames[18], false)
                    val zero = Vector2(0f)
                    velocity[0] = zero[0]
                    velocity[2] = zero[1]
                }
                2017 -> {
                    playAnimation(0, animationNames[19], false, true)
                }
                2018 -> {
                    playAnimation(0, animationNames[20], false, true)
                }
                2019 -> {
                    playAnimation(0, animationNames[21], false)
                    val zero = Vector2(0f)
                    velocity[0] = zero[0]
                    velocity[2] = zero[1]
                }
                2020 -> {
                    playAnimation(0, animationNames[22], false, true)
                }
                2021 -> {
                    playAnimation(0, animationNames[23], false, true)
                }
                2022 -> {
                    playAnimation(0, animationNames[3], false, true)
                }
                2023 -> {
                    playAnimation(0, animationNames[5], false)
                }
                2024 -> {
                    // subState indexes animationNames directly, so the parameter must lie in 0 to
                    // 23 or the access throws; the routines pass 4, the sweat clip.
                    playAnimation(0, animationNames[subState], false)
                }
            }
        }
    }

    override fun getRotationAnim(walkAnim: String, clockwise: Boolean): String? {
        // Every clip in animationNames turns with rotation/0; names played as literals in setState
        // are not in the array and use the base rotation.
        return if (walkAnim in animationNames) "rotation/0" else super.getRotationAnim(walkAnim, clockwise)
    }

    /**
     * Only the wheel clips move the actor: wheel_idle at twice defaultWalkSpeed, wheel_start at
     * half, and wheel_finish at twice until 60% of its duration, then 0. For example, trackTime
     * 0.9 of trackDuration 1.5 gives progress 0.6, so the speed is 0. With no entry on track 0 or
     * a null name the speed is 0; other clips use the base speed.
     */
    override fun getAnimationSpeed(): Float {
            val current = spine.state.getCurrent(0)
            if (current != null) {
                val name = current.animationName
                if (name != null) {
                    val progress = current.trackTime / current.trackDuration
                    if (name == animationNames[0]) {
                        return 2f * defaultWalkSpeed
                    } else if (name == animationNames[1]) {
                        return defaultWalkSpeed * 0.5f
                    } else if (name == animationNames[2]) {
                        return if (progress < 0.6f)
                            2f * defaultWalkSpeed
                        else
                            0f
                    }
                    return super.getAnimationSpeed()
                }
            }
            return 0f
        }

    override fun refreshVisibility() {
        var nodeOffset = Vector2(0f)
        var targetNode = 0

        // random is only drawn here when mode is 2, because && short-circuits.
        val isNudeMonks = mode == 2 && random.nextInt(2) == 0
        // Autumn keeps node 0 but shifts a quarter of the way toward node 2 along the second axis
        // only, because index 0 of the offset is cleared.
        if (variant == "autumn") {
            targetNode = 0
            nodeOffset = navGraph.node(0).position().sub(
                navGraph.node(2).position()
            ).mul(0.25f)
            nodeOffset[0] = 0f
        } else if (isNudeMonks) {
            targetNode = 8
        } else if (random.nextInt(2) == 0) {
            targetNode = 9
        } else {
            // v lies in [0.2, 0.5); node 0 minus (node0 - node2) * v is that fraction of the way
            // from node 0 toward node 2, so v = 0.35 puts the actor 35% along.
            val v = random.nextFloat() * 0.3f + 0.2f
            nodeOffset = navGraph.node(0).position().sub(
                navGraph.node(2).position()
            ).mul(v)
        }
        addCommand(1001, 0)
        if (variant == "autumn") {
            spine.skeleton.setSkin("naked_flowers")
        } else when (mood.kind()) {
            Mood.Kind.NAKED -> addCommand(1003)
            Mood.Kind.HEADBAND -> addCommand(1004)
            Mood.Kind.WINTER_HAT -> addCommand(1005)
        }
        // With flag 1 the actor is placed at once at node position minus offset. Otherwise the
        // same placement is queued as commands with the negated offset components truncated by
        // toInt, so an offset of 3.7 becomes -3.
        if (hasFlag(1)) {
            val p = navGraph.node(targetNode).position().sub(nodeOffset)
            actor.worldX = p[0]
            actor.worldZ = p[1]
        } else {
            addCommand(18)
            addCommand(501)
            if (mood.isSpecial() && !hasAnyHandItem()) {
                addCommand(1009)
            }
            addCommand(12, -nodeOffset[0].toInt())
            addCommand(13, -nodeOffset[1].toInt())
            addCommand(15, targetNode)

        }
        // Autumn returns early, so no mode routine and none of the trailing commands 14, 18, 500
        // and 5 are queued; the base refreshVisibility still runs on both paths.
        if (variant == "autumn") {
            applyAutumnStates()
            super.refreshVisibility()
            return
        }
        // A mode other than 0, 1 or 2 queues no routine but still gets the trailing commands.
        when (mode) {
            0 -> playMoodRoutine()
            1 -> playWorkoutRoutine()
            2 -> playLotosRoutine()
        }
        addCommand(14, 2)
        addCommand(18)
        addCommand(500, 0)
        addCommand(5, 0)
        super.refreshVisibility()

    }

    override fun onTick(timeMillis: Long) {
        super.onTick(timeMillis)
        animScale = 1f / speedScale
        // Converts the tick to seconds for advanceTrack, so 16 ms advances track 0 by 0.016.
        val dt = timeMillis / 1000f
        when (state) {
            // The moonwalk states are not in this list, so this override does not advance track 0
            // for them and moves worldX instead.
            2000, 2001, 2002, 2003, 2004, 2005, 2006, 2007,
            2008, 2009, 2010, 2011, 2012, 2013, 2016, 2017,
            2018, 2019, 2020, 2021, 2022, 2023, 2024 -> {
                advanceTrack(0, dt)
            }
            2014 -> {
                val a = moonwalkStart
                val b = a.add(Vector2(70f, 0f))
                val trackTime = trackMoonwalk.trackTime
                // Progress is elapsed time over elapsed plus remaining, clamped to [0, 1];
                // trackTime 1 with 3 remaining gives 0.25, placing worldX 17.5 past
                // moonwalkStart's x. worldZ is not changed.
                val progress = min(max(trackTime / (trackMoonwalk.trackRemainingTime + trackTime), 0f), 1f)
                actor.worldX = a[0] + (b[0] - a[0]) * progress
            }
            // This runs the same 70-unit slide in reverse, from moonwalkStart + 70 back to moonwalkStart.
            // moonwalkStart is only captured in 2014, so MOONWALK_L must follow MOONWALK_R, as routine
            // case 5 queues them.
            2015 -> {
                val b = moonwalkStart
                val a = b.add(Vector2(70f, 0f))
                val trackTime = trackMoonwalk.trackTime
                val progress = min(max(trackTime / (trackMoonwalk.trackRemainingTime + trackTime), 0f), 1f)
                actor.worldX = a[0] + (b[0] - a[0]) * progress
            }
        }
    }

    /**
     * Empty and does not call super, so GrandpaScene's onReset does not run for this scene.
     */
    override fun onReset() {
    }

    override fun shouldTrackHeadAnim(baseAnim: String): Boolean {
        // Head tracking is turned off for lotos_face_finish and the lotus clips at indices 18 to
        // 23; all other clips defer to the base class.
        return if (listOf(animationNames[3], animationNames[18], animationNames[19], animationNames[20], animationNames[21], animationNames[22], animationNames[23]).contains(baseAnim)) false else super.shouldTrackHeadAnim(
            baseAnim
        )
    }

    override fun stateName(state: Int): String {
        // Used by the debug log in setState; 2024 has no name here and falls back to the base
        // class.
        return when (state) {
            2000 -> "START_PRESS"
            2001 -> "STOP_PRESS"
            2002 -> "PRESS"
            2003 -> "BREATH"
            2004 -> "PLANK_START"
            2005 -> "PLANK_IDLE"
            2006 -> "PLANK_STOP"
            2007 -> "WORKOUT1"
            2008 -> "WORKOUT2"
            2009 -> "WORKOUT3"
            2010 -> "WORKOUT4"
            2011 -> "SLOPES"
            2012 -> "WHEEL"
            2013 -> "SIT_UP"
            2014 -> "MOONWALK_R"
            2015 -> "MOONWALK_L"
            2016 -> "LOTOS1_START"
            2017 -> "LOTOS1_IDLE"
            2018 -> "LOTOS1_STOP"
            2019 -> "LOTOS2_START"
            2020 -> "LOTOS2_IDLE"
            2021 -> "LOTOS2_FLY"
            2022 -> "LOTOS2_STOP"
            2023 -> "HEADSTAND"
            else -> super.stateName(state)
        }
    }

    companion object
}
