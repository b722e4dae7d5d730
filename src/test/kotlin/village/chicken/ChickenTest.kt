/*
 * Checks the chicken flock in a running village: its make-up and where it grazes, what scares a
 * chicken (a cat, a dog, a touch, grandpa's dropped book) and grandpa's feeding call. Scares are
 * counted from the runAway() and runTo() lines in the log. Each count covers the whole log so far,
 * so a later count includes the earlier ones. The two bench tests first send every chicken to
 * graze at node 34 before grandpa's scene goes on.
 */
package village.chicken

import app.character.WalkerActor
import host.HostRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.pixi.RsMotionEvent
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class ChickenTest {
    /**
     * Walks the flock and keeps each chicken's actor in flock order, so the first one is the
     * rooster.
     */
    private fun HostRun.chickens(): List<SpineActor> =
        ArrayList<SpineActor>().also { list -> host.landscape.getLife().chickenFlock.forEachChicken { list.add(it.actor) } }

    /** How often the rooster, the first of the flock, has run away. */
    private fun runAways(run: HostRun) = Regex("""===rooster\.runAway\(\)""").findAll(run.log).count()

    @Test
    fun flockOfARoosterAndHensGrazesAroundItsHome() {
        val run = HostRun().seconds(180.0)
        val flock = run.chickens()
        assertEquals(1, flock.count { it.name == "rooster" })
        // One rooster plus 3 or 4 hens.
        assertTrue(flock.size in 4..5)
        assertTrue(flock.all { it.script is ChickenScript && it.isVisible })
        assertTrue(Regex("""===chicken\.setState\(PECK, \d+\)""").findAll(run.log).count() >= 4)
        // Home nodes, and the peck nodes 27 and 28 that a fleeing chicken runs to.
        val homes = listOf(25, 34, 23, 27, 28).map { run.host.landscape.getLife().getRoutePlan().getNode(it).position }
        // After 180 s, each chicken must be within 250 of at least one of those nodes in the XZ
        // plane.
        assertTrue(flock.all { c -> homes.any { it.distance(c.getWorldPositionXZ()) < 250f } })
    }

    /** How often the rooster runs away when the actor comes to each distance from it in turn. */
    private fun scares(who: String, vararg distances: Float): List<Int> {
        // The run is set to hour 23 and advanced two seconds before the chosen actor is moved next
        // to the rooster.
        val run = HostRun("--hour", "23").seconds(2.0)
        val rooster = run.chickens().first()
        val actor = run.actor(who)
        // Each distance puts the actor that far to the right of the rooster at its depth, advances
        // 0.1 s and records the running total. So [0, 1] for the cat means nothing at 90 and one
        // flight at 60.
        return distances.map {
            actor.worldX = rooster.worldX + it
            actor.worldZ = rooster.worldZ
            runAways(run.seconds(0.1))
        }
    }

    @Test
    fun aCatCloseByOrADogFartherOffScaresAChicken() {
        assertEquals(listOf(0, 1), scares("cat", 90f, 60f))
        // The dog already scares the rooster at 90, where the cat did not.
        assertEquals(listOf(1), scares("dog", 90f))
    }

    @Test
    fun aTouchOnAChickenScaresItAndIsTakenWhileATouchElsewhereIsLeft() {
        val run = HostRun().seconds(2.0)
        val stage = run.host.landscape.getView().getStage()
        val elsewhere = RsMotionEvent(RsMotionEvent.DOWN, 5f, 5f)
        stage.onMotion.dispatch(elsewhere)
        // A touch on an empty spot is left unconsumed for other handlers.
        assertFalse(elsewhere.consumed)
        val rooster = run.chickens().first()
        // On the stage, as the flock's show tick puts it.
        run.host.landscape.getLife().getContainer().addChild(rooster)
        // The touch uses the rooster's own x and y, which hit it once it is in the container.
        val onIt = RsMotionEvent(RsMotionEvent.DOWN, rooster.x, rooster.y)
        stage.onMotion.dispatch(onIt)
        assertTrue(onIt.consumed)
    }

    @Test
    fun grandpaFeedingOnTheBenchCallsTheChickensNearIt() {
        val run = HostRun("--play", "grandpa:GrandpaBenchFeed").seconds(0.1)
        run.chickens().forEach { (it.script as ChickenScript).let { c -> c.scatter(34); c.graze(34) } }
        run.seconds(30.0)
        assertTrue(run.log.contains("===grandpa.setState(ACTION, 3)"))
        // At least four chickens or the rooster ran toward grandpa's call.
        assertTrue(Regex("""===(chicken|rooster)\.runTo\(\)""").findAll(run.log).count() >= 4)
    }

    @Test
    fun theBookGrandpaDropsOnTheBenchScaresTheChickensNearIt() {
        val run = HostRun("--play", "grandpa:GrandpaBench:3").seconds(15.0)
        run.chickens().forEach { (it.script as ChickenScript).let { c -> c.scatter(34); c.graze(34) } }
        // The fear reaction drops the book at its frame 121 (30 fps).
        (run.running("grandpa") as WalkerActor).setState(2003)
        val fled = { r: HostRun -> Regex("""\.runAway\(\)""").findAll(r.log).count() }
        // Frame 121 at 30 fps is about 4.03 s, so 4 s is just before the drop and 0.2 s more
        // passes it. The count must grow in that window.
        val before = fled(run.seconds(4.0))
        assertTrue(fled(run.seconds(0.2)) > before)
    }
}
