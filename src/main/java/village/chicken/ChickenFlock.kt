/*
 * Creates a rooster plus three or four hens as spine actors and drives them as one flock. start()
 * makes the flock active with even odds. When active, it places every actor around one shared home
 * node, sets it grazing, and then starts a repeating timer. The timer's listener alternates
 * between a "show" phase, which attaches actors and arms a run-away, and a "hide" phase, which at
 * night sends them back to graze. peckAround, scareChickens and disposeChickens act on the same
 * chickens list, so they see nothing after disposal clears it.
 */
package village.chicken

import app.character.VillageLandscape
import kotlin.random.Random
import landscape.LandscapeView
import geom.Vector2
import rs.core.event.EventListener
import time.Timer
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class ChickenFlock(
    private val view: LandscapeView
) {
    companion object

    private val landscape = view.landscape as VillageLandscape
    private val container = landscape.lifePart.container
    /**
     * Drives the show/hide cycle: the listener keeps the next phase in name and switches delay
     * between 420000 and 600000.
     */
    private val timer = Timer(600_000)
    /**
     * Set only by start(); while false, the schedule's ticks act on an empty list and
     * scareChickens returns at once.
     */
    private var active = false
    /**
     * The upper bound is exclusive, so this is 3 or 4 hens; with the rooster the list holds 4 or 5
     * actors.
     */
    private val chickenCount = Random.nextInt(3, 5)

    /**
     * Candidate home nodes for the whole flock; ChickenScript.runAway has an escape route for each
     * of these three nodes.
     */
    private val homeNodes = listOf(25, 34, 23)

    private val chickens = ArrayList<SpineActor>()
    private val lifePart by lazy { (view.landscape as VillageLandscape).lifePart }

    init {
        // The rooster is always the first element, followed by the hens.
        chickens.add(lifePart.actorBinder.createActor("rooster"))
        for (i in 0 until chickenCount) {
            chickens.add(lifePart.actorBinder.createActor("chicken"))
        }
    }

    private val isDaytime: Boolean
        get() = landscape.context.time.isDaytime()

    private fun startShowSchedule() {
        timer.name = "show"
        // Clearing first keeps a repeated start() from stacking several listeners on the same
        // timer.
        timer.onTick.removeAll()
        timer.onTick.subscribe(object : EventListener<Timer> {
            override fun onEvent(value: Timer) {
                val daytime = landscape.context.time.isDaytime()
                val list =
                if (active) chickens else emptyList()
                // In the show phase, each actor's run-away countdown is armed with 0..499 unless
                // it is running; setRunAwayTimer ignores the value while a countdown is pending.
                if (timer.name == "show") {
                    for (actor in list) {
                        val script =
                            actor.script as ChickenScript
                        actor.whenLoaded {
                            container.addChild(actor)
                            if (!script.isRunning) {
                                script.setRunAwayTimer(Random.nextInt(500))
                            }
                        }
                    }
                    timer.name = "hide"
                    timer.delay = 420_000
                } else {
                    // By day, the hide branch leaves name as "hide", so every later tick repeats
                    // it until night regrazes the flock around node 25 and flips back to show.
                    if (!daytime) {
                        for (actor in list) {
                            val script =
                                actor.script as ChickenScript
                            actor.whenLoaded {
                                container.addChild(actor)
                                script.graze(25)
                            }
                        }
                        timer.name = "show"
                    }
                    timer.delay = 600_000
                }
            }
        })
        timer.start()
    }

    fun disposeChickens() {
        for (actor in chickens) {
            // Actors already disposed are skipped, so calling this twice does not dispose an actor
            // again.
            if (actor.isDisposed) continue
            actor.dispose()
        }
        chickens.clear()
        timer.onTick.removeAll()
    }

    fun forEachChicken(action: (ChickenScript) -> Unit) {
        for (actor in chickens) {
            // Every actor is expected to carry a ChickenScript; any other script makes the cast
            // throw ClassCastException.
            val script =
                actor.script as ChickenScript
            action(script)
        }
    }

    fun feed(i: Int) = peckAround(i)

    fun startFeeding(i: Int) = peckAround(i)

    /**
     * Only chickens whose world X/Z lies within 100 of node i's point respond, by running there
     * and then pecking for 20000..24999. Squared lengths are compared to avoid a square root; for
     * example, an offset of (60, 80) gives 3600 + 6400 = 10000, which is exactly on the limit and
     * still counts.
     */
    fun peckAround(i: Int) {
        val pos = lifePart.getRoutePlan().getNode(i).point
        forEachChicken {
            val delta =
                Vector2(it.actor.worldX, it.actor.worldZ).sub(pos)
            if (delta.data[0] * delta.data[0] + delta.data[1] * delta.data[1] <= 100f * 100f) {
                it.runTo(i)
                // Queued after runTo's commands, so the peck starts only once the run to the node
                // has been worked through.
                it.addCommand(1000, Random.nextInt(20_000, 25_000))
            }
        }
    }

    fun scareChickens() {
        if (!active) return
        for (actor in chickens) {
            val script =
                actor.script as ChickenScript
            actor.whenLoaded {
                container.addChild(actor)
                // By day, only a chicken resting at its home node and not running is armed to flee
                // after 20000..27999. At night, only a running chicken is sent back to graze
                // around node 25.
                if (isDaytime) {
                    if (script.isAtScatterPoint()) {
                        script.setRunAwayTimer(Random.nextInt(20_000, 28_000))
                    }
                } else {
                    if (script.isRunning) {
                        script.graze(25)
                    }
                }
            }
        }
    }

    fun start() {
        active = Random.nextFloat() > 0.5f
        if (active) {
            // One home node is shared by the whole flock, so every chicken scatters around the same
            // node.
            val homeNode = homeNodes.random()
            for (actor in chickens) {
                actor.whenLoaded {
                    val script = actor.script as ChickenScript
                    script.scatter(homeNode)
                    script.graze(homeNode)
                }
            }
        }
        startShowSchedule()
    }
}
