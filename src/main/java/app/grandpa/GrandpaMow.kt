/*
 * Runs a mowing scene in which the grandpa actor walks back and forth in straight lines with a
 * mower attached to his hand. States from 2000 up are handled here and lower ones go to
 * GrandpaScene. refreshVisibility places the actor, queues an opening command sequence and
 * subscribes to "rain". Each onReset call queues the next line, either a full 150-unit pass or two
 * 75-unit halves around a sweat pause, or a finishing sequence once rain has started or
 * elapsedTime passes 180. During MOWS, onTick pushes the actor along x and leaves the state when
 * the distance covered reaches subState, which is the line length.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import event.EventBus
import geom.Vector2
import app.mood.Mood
import util.Debug
import util.DirectionUtils
import kotlin.math.abs
import kotlin.math.sqrt
import rs.core.p

public class GrandpaMow private constructor(controller: ActorController, actor: SpineActor, mood: Mood, flags: Int = 0) :
    GrandpaScene("grandpa_mow",controller, actor, flags), EventBus.EventListener<EventBus.Event> {
    companion object {
        /**
         * These scene states start at 2000 because setState sends every value below 2000 to
         * GrandpaScene and keeps only the rest.
         */
        private const val MOWS = 2000
        private const val ACTION = 2003
        private const val BEGIN_LINE = 2004
        private const val SHOW_MOWER = 2005

        /**
         * The constructor is private, so instances come only from this factory; flags defaults to
         * 0 and is passed on to GrandpaScene.
         */
        fun create(controller: ActorController, actor: SpineActor, mood: Mood, flags: Int = 0) = GrandpaMow(controller, actor, mood, flags)
    }

    /**
     * Set by the rain event and read by onTick and onReset to end mowing early; reset clears it.
     */
    private var rainStarted = false

    private val mood: Mood
    init {
        this.mood = mood
        setDirectionLocked(true)
    }
    /**
     * ACTION's subState indexes this array directly: 1 is the start, 2 the finish, 4 the sweat
     * pause and 5 forgot_something, while MOWS always uses index 0.
     */
    private val animations = arrayOf(
        "mow/mow", "mow/mow_start2", "mow/mow_finish2",
        "mow/rotation", "mow/mow_sweat",
        "mini_scene/forgot_something"
    )


    /**
     * Recorded each time MOWS is entered; onTick measures the x distance from it against subState.
     */
    private var mowStartPos = Vector2(0f, 0f)

    /**
     * Recorded by BEGIN_LINE; onReset compares worldX with it to decide whether the line has
     * drifted more than 125 to either side.
     */
    private var beginLinePos = Vector2(0f, 0f)

    override fun onEvent(e: EventBus.Event) {
        if (e.type == "rain") {
            rainStarted = true
        }
    }

    /**
     * Queues ACTION 5, the forgot_something animation, ahead of the other commands; command 1009
     * is sent only when it rains and the actor is not indoors.
     */
    private fun startMowing() {
        sendCommand(501)
        if (mood.isRaining && !isIndoor) {
            sendCommand(1009)
        }
        sendCommand(7)
        addCommand(ACTION, 5)
        addCommand(502, 0)
        sendCommand(18)
        addCommand(500, 0)
        addCommand(4, 1000)
    }

    override fun onPrepare() {
        super.onPrepare()
        loadSkeleton("mower", "animation", 1f)
    }

    /**
     * Recomputed on every tick as 1 / speedScale before any animation reads it.
     */
    private var mowAnimSpeed = 1f
    override fun setState(value: Int, newSubState: Int) {
        if (Debug.enabled && isLogEnabled) p("===${worldActor.name}.setState(${stateName(value)}, ${newSubState})")
        // Values of 2000 and above are stored with setCurrentState and setSubState and never reach
        // the base setState.
        if (value < 2000) {
            super.setState(value, newSubState)
        } else {
            setCurrentState(value)
            setSubState(newSubState)
            when (value) {
                MOWS -> {
                    mowStartPos = getPositionWithOffset()
                    // value - MOWS is always 0 in this branch, so the looping animation is
                    // mow/mow.
                    playAnim(0, animations[value - MOWS], true)
                }
                ACTION -> {
                    // Plays once, not looped; a subState outside 0..5 throws
                    // ArrayIndexOutOfBoundsException.
                    playAnim(0, animations[newSubState], false)
                }
                BEGIN_LINE -> {
                    beginLinePos = getPositionWithOffset()
                    // BEGIN_LINE and SHOW_MOWER do their work at once and then go straight to
                    // state 3.
                    setState(3)
                }
                SHOW_MOWER -> {
                    setMowerVisible(newSubState == 1)
                    setState(3)
                }
            }
        }
    }

    private var mowerVisible = false
    private fun setMowerVisible(value: Boolean) {
        mowerVisible = value
        if (value) {
            // The hand offset (-7, 90) is rotated by -162 degrees, the same angle passed as the
            // item rotation.
            attachItemToHand(0, 0, "mower", null, 0f, -1f, Vector2(-7f, 90f).rotated(-162f), Vector2(0f), 0f, -162f)
        } else {
            removeItem("mower")
        }
    }

    override fun getSpeedFactor(track: Int, name: String): Float {
        // mowAnimSpeed is 1 / speedScale, set each tick. For example, speedScale 2 gives 0.5, which
        // cancels the global scale for mowing animations.
        if (animations.contains(name)) {
            return mowAnimSpeed
        }
        return super.getSpeedFactor(track, name)
    }


    /**
     * While mowing or sweating, clockwise turns use mow/rotation; after the finish or
     * forgot_something they use rotation/0; counter-clockwise turns in both cases return null.
     */
    override fun getRotationAnim(walkAnim: String, clockwise: Boolean): String? {
        return if (walkAnim == animations[0] || walkAnim == animations[4]) {
            if (clockwise) animations[3] else null
        } else if (walkAnim == animations[2] || walkAnim == animations[5]) {
            if (clockwise) "rotation/0" else null
        } else
            super.getRotationAnim(walkAnim, clockwise)
    }

    /**
     * For mow/mow the actor moves only in one window of each cycle. For example, trackTime 2.7
     * over a duration of 2 gives 0.35, which is outside the window, so the speed is 0; at 1.4 it
     * gives 0.7, which is inside, so the speed is 0.4 * defaultWalkSpeed. A null entry or null
     * name also gives 0.
     */
    override fun getAnimationSpeed(): Float {
        val entry = spine.state.getCurrent(0)
        var result = 0f
        if (entry != null) {
            val animName = entry.animationName
            if (animName != null) {
                // If trackDuration is 0, the division gives infinity or NaN and % 1f gives NaN;
                // every comparison with NaN is false, so mow/mow then gets speed 0.
                val cycleFraction = entry.trackTime / entry.trackDuration % 1f
                if (animName == animations[0]) {
                    if (0.59574467f <= cycleFraction && cycleFraction <= 0.85106385f) {
                        result = defaultWalkSpeed * 0.4f
                    }
                } else {
                    result = super.getAnimationSpeed()
                }
            }
        }
        return result
    }

    /**
     * The first check wins, so leaving mow_finish2 always waits 0.1, even when the next animation
     * is mow_start2.
     */
    override fun getTransitionDelay(cur: String, next: String): Float {
        val mowFinishAnims = listOf(animations[2])
        return if (mowFinishAnims.contains(cur)) {
            0.1f
        } else {
            val mowStartAnims = listOf(animations[1])
            if (mowStartAnims.contains(next)) {
                0f
            } else
                super.getTransitionDelay(cur, next)
        }
    }

    /**
     * After mow_finish2, only the two diagonal walks get a rotation_walk bridge animation; any
     * other next animation gets null.
     */
    override fun getTransitionAnims(cur: String, next: String): Array<String?>? {
        return when (cur) {
            animations[2] -> {
                if (next == "walk/diagonal_walk_45")
                    arrayOf("rotation_walk/0_to_45")
                else if (next == "walk/diagonal_walk_from_45")
                    arrayOf("rotation_walk/0_to_back45")
                else
                    null
            }
            else -> super.getTransitionAnims(cur, next)
        }
    }

    /**
     * Unsubscribes, clears rain and hides the mower so a reused scene starts clean;
     * refreshVisibility subscribes again.
     */
    override fun reset() {
        super.reset()
        eventBus.unsubscribe(this)
        rainStarted = false
        setMowerVisible(false)
    }

    override fun refreshVisibility() {
        // scale is in [0.4, 0.6). For example, 0.5 makes nodeOffset half of node 0 less node 2, so
        // the start and the negated offset below lead halfway from node 0 to node 2.
        val scale = random.nextFloat() * 0.2f + 0.4f
        val nodeOffset = navGraph.node(0).position()
            .sub(
                navGraph.node(2).position()
            ).scl(scale)

        sendCommand(1001)
        sendCommand(1002)

        // With flag 1 the actor is placed directly at the start point; otherwise he walks in
        // through commands 12 and 13 with the negated offset.
        if (flag(1)) {
            val start = navGraph.node(0).position().sub(nodeOffset)
            worldActor.worldX = start.x
            worldActor.worldZ = start.y
            setDirection2(2)
        } else {
            // nextInt(5) == 0 gives a 1 in 5 chance of queuing the opening sequence first.
            if (random.nextInt(5) == 0) {
                startMowing()
            }
            addCommand(SHOW_MOWER, 1)
            sendCommand(18)
            sendCommand(501)
            if (mood.isRaining && !isIndoor) {
                sendCommand(1009)
            }
            // toInt truncates toward zero. For example, an offset of (100.7, -40.2) queues 12 with
            // -100 and 13 with 40.
            addCommand(12, -nodeOffset.x.toInt())
            addCommand(13, -nodeOffset.y.toInt())
            addCommand(11, 0)
            addCommand(502, 1)
        }
        super.refreshVisibility()
        // The subscription is made after super.refreshVisibility, and reset is where it is
        // removed.
        eventBus.subscribe("rain", this)
    }

    override fun stateName(value: Int): String =
        when (value) {
            ACTION -> "ACTION"
            SHOW_MOWER -> "SHOW_MOWER"
            BEGIN_LINE -> "BEGIN_LINE"
            MOWS -> "MOWS"
            else -> super.stateName(value)
        }

    override fun onTick(timeMs: Long) {
        super.onTick(timeMs)
        // timeMs is turned into seconds for applyForce and advanceTrack.
        val dt = timeMs / 1000f
        mowAnimSpeed = 1f / speedScale
        when (state) {
            MOWS -> {
                val toSign = DirectionUtils.toSign(direction)
                val speed = getAnimationSpeed()
                // turnSpeed is used while the stride is moving; force 6 is used in the stationary
                // part of the cycle, where speed is 0.
                val force = if (speed > 0f) turnSpeed else 6f

                // The push is along x only, with its sign taken from the facing direction.
                applyForce(Vector2(speed * toSign, 0f), force, dt)

                val diff = abs(worldActor.worldX - mowStartPos.x)

                // For example, with a subState of 150, a mowStartPos.x of 10 and a worldX of
                // 160.5, the diff is 150.5, so the line ends.
                if (rainStarted || elapsedTime > 180f || diff >= subState) {
                    setState(3)
                }

            }

            ACTION -> {
                // ACTION animations are advanced here by dt on track 0.
                advanceTrack(0, dt)
            }
            else -> {

            }
        }

    }

    override fun onReset() {
        // Whether the line just ended while mow/mow was playing decides between continuing and
        // starting from idle.
        val mowing = listOf(animations[0]).contains(trackAnimNames[0])
        // The finish sequence queues the mow_finish2 animation and SHOW_MOWER 1 before the closing
        // commands.
        if (rainStarted || elapsedTime > 180f) {
            addCommand(ACTION, 2)
            addCommand(SHOW_MOWER, 1)
            addCommand(14, 2)
            sendCommand(18)
            addCommand(500, 0)
            addCommand(5, 0)
        } else {
            // The chance of a pause is sqrt(1 - intensity). For example, intensity 0.75 gives 0.5.
            // Above 1 the result is NaN, so takePause is false.
            val pauseChance = sqrt(1f - mood.intensity())
            val takePause = random.nextFloat() < pauseChance
            if (mowing) {
                val dx = worldActor.worldX - beginLinePos.x
                // Far right of where the line began: turn with 502,0 and start a new 150 line. A
                // pause first if takePause.
                if (dx > 0f && abs(dx) > 125f) {
                    if (takePause) {
                        addCommand(ACTION, 4)
                    }
                    addCommand(502, 0)
                    sendCommand(BEGIN_LINE)
                    addCommand(MOWS, 150)
                } else if (dx < 0f && abs(dx) > 125f) {
                    if (takePause) {
                        addCommand(ACTION, 4)
                    }
                    addCommand(502, 1)
                    sendCommand(BEGIN_LINE)
                    addCommand(MOWS, 150)
                } else if (takePause) {
                    addCommand(MOWS, 75)
                    addCommand(ACTION, 4)
                    addCommand(MOWS, 75)
                } else {
                    addCommand(MOWS, 150)
                }
            } else {
                // Starting from idle, SHOW_MOWER 0 runs first, then the mow_start2 animation, then
                // a new line is begun.
                addCommand(SHOW_MOWER, 0)
                addCommand(ACTION, 1)
                sendCommand(BEGIN_LINE)
                if (takePause) {
                    addCommand(MOWS, 75)
                    addCommand(ACTION, 4)
                    addCommand(MOWS, 75)
                } else addCommand(MOWS, 150)
            }
        }
    }

}
