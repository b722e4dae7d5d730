/*
 * Runs the village host in winter through grandpa's skiing, sledding, snowman, skating and
 * ice-fishing scenes. Each scene is checked by what the run printed and where the actors stand.
 * winter() starts a HostRun with the season set, a --play option naming the grandpa scene and any
 * extra options, then advances it. finished() looks for the host's line that a scene has ended,
 * and depths() samples grandpa's world Z once per simulated second. Every check advances the same
 * run further, so each assertion sees the state the earlier seconds left.
 */
package app.grandpa

import host.HostRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.abs
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class WinterScenesTest {
    /**
     * Extra options go after the --play pair. HostRun.seconds turns the time into frames at 60 per
     * second, so 0.1 s is 6 frames.
     */
    private fun winter(scene: String, seconds: Double, vararg more: String) =
        HostRun("--season", "winter", "--play", "grandpa:$scene", *more).seconds(seconds)

    private fun finished(run: HostRun, scene: String) = run.log.contains("host: $scene finished")

    /** Grandpa's depth each second for a while. */
    private fun depths(run: HostRun, seconds: Int) = (1..seconds).map { run.seconds(1.0).actor("grandpa").worldZ }

    @Test
    fun skiingCrossesTheRoadAndAWarningSendsHimOffItsLine() {
        // With no warning, all 30 one-second samples must lie between 329 and 331, one unit either
        // side of 330.
        val through = winter("GrandpaSki:run_through", 0.1)
        assertTrue(depths(through, 30).all { it in 329f..331f })
        assertTrue(finished(through.seconds(60.0), "GrandpaSki"))
        // The same scene with the beware_road event given through --event at 5 must push grandpa's
        // depth past 340 at least once in 30 s.
        val warned = winter("GrandpaSki:run_through", 0.1, "--event", "beware_road@5")
        assertTrue(depths(warned, 30).any { it > 340f })
        // Each new sequence sets its own glide speed: a walk after a push slows down at once.
        val ski = winter("GrandpaSki", 0.1)
        // Each step reads the animation on track 0 and x before advancing one second, so the name
        // describes the second that follows it.
        val steps = (1..60).map {
            val anim = ski.actor("grandpa").spineObject.state.getCurrent(0)?.animationName
            val x = ski.actor("grandpa").worldX
            anim to abs(ski.seconds(1.0).actor("grandpa").worldX - x)
        }
        // orEmpty turns a missing track entry into an empty string, which matches neither prefix.
        val slowed = steps.zipWithNext().filter { (push, walk) -> push.first.orEmpty().startsWith("ski/push") && walk.first.orEmpty().startsWith("ski/walk") }
        // For example, a push second covering 100 must be followed by a walk second covering under
        // 85. The steps list is printed if this fails.
        assertTrue(slowed.isNotEmpty() && slowed.all { (push, walk) -> walk.second < 0.85f * push.second }, steps.toString())
        // The 60 sampled seconds plus 240 more must bring the plain ski scene to its end.
        assertTrue(finished(ski.seconds(240.0), "GrandpaSki"))
    }

    @Test
    fun sleddingSnowmanSkatingAndIceFishingRunToTheirEnds() {
        // Picked by the controller after the pig has loaded, the ride still takes the pig.
        val sled = HostRun("--season", "winter").seconds(1.0)
        val controller = sled.controller("grandpa") as ActorController
        controller.runScript(GrandpaSleddingScene(controller, sled.actor("grandpa"), controller.mood()), null)
        assertTrue(sled.seconds(2.0).host.landscape.getLife().pigActor.isVisible)
        assertTrue(sled.seconds(80.0).log.contains("finish script: grandpa_pig_sledding"))
        val snowman = winter("GrandpaSnowman", 120.0)
        assertTrue(finished(snowman, "GrandpaSnowman"))
        // The snowman stays standing, so the next snowman scene has nothing to build.
        val standing = snowman.host.landscape.getLife().getContainer().getChildByName("snowman_spn") as SpineActor
        assertTrue(standing.isVisible)
        // He walked to where flag 1 would have placed him: 90 to the left of node 8 (x -380).
        assertEquals(-470f, standing.worldX, 1f)
        assertTrue(snowman.host.landscape.getView().getInfo().customJson.toString().contains("snowman"))
        val skating = winter("SkatingActor", 250.0)
        assertTrue(skating.logged("2000", "grandpa").isNotEmpty())
        // He walks out of the house to the ice at node 18.
        assertTrue(skating.logged("MOVE", "grandpa").contains(18))
        assertTrue(finished(skating, "SkatingActor"))
        val fishing = winter("WinterFishingScene", 250.0)
        assertEquals(0, fishing.logged("ACTION", "grandpa").first())
        assertTrue(finished(fishing, "WinterFishingScene"))
    }
}
