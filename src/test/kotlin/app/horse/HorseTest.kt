/*
 * Checks the horse's controller and poses on the default village run: its idle loop, where road
 * and pasture poses place it, the cart and sleigh poses that carry grandpa, and the seasonal pose.
 * Poses are started with --play horse:HorseController:N or by calling playSeasonalPose on the
 * controller. Results are read from the log, from the actors' world positions and from which
 * children the life container holds.
 */
package app.horse

import app.grandpa.ActorController
import app.grandpa.GrandpaAnimationAction
import host.HostRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import script.DelayScript

class HorseTest {
    /**
     * A missing child gives null from getChildByName, so this tells whether a vehicle actor exists
     * at all.
     */
    private fun HostRun.has(name: String) = host.landscape.getLife().getContainer().getChildByName(name) != null

    @Test
    fun loopPlaysAPoseAfterEachIdleDelay() {
        val run = HostRun().seconds(1.0)
        assertTrue(run.controller("horse") is GrandpaActor)
        // One second in, the innermost script is either a pose or the delay between poses.
        assertTrue(run.running("horse").let { it is HorseController || it is DelayScript })
        run.seconds(1200.0)
        // Every pose is followed by a delay of 60 to 240 s, so at least 2 and at most 20 poses in 1200 s.
        val poses = Regex("""run script: horse""").findAll(run.log).count()
        assertTrue(poses in 2..20)
        // The last pose may still be playing when the run stops, so one fewer finish than starts
        // is allowed.
        assertTrue(Regex("""finish script: horse""").findAll(run.log).count() >= poses - 1)
    }

    @Test
    fun roadPosesEnterFromTheirSideAndPasturePosesStayBehindTheRoad() {
        val left = HostRun("--play", "horse:HorseController:0").seconds(0.1)
        assertTrue(left.actor("horse").worldX < -400f)
        val right = HostRun("--play", "horse:HorseController:1").seconds(0.1)
        assertTrue(right.actor("horse").worldX > 400f)
        // Poses 6 and 7 are the pasture ones, and after 5 s both must be deeper than 690.
        for (pose in 6..7) {
            val pasture = HostRun("--play", "horse:HorseController:$pose").seconds(5.0)
            assertTrue(pasture.actor("horse").worldZ > 690f)
        }
    }

    @Test
    fun cartAndSleighPosesCarryGrandpaAndLetHimGoAtTheEnd() {
        // Poses 2 and 3 bring the cart, and pose 4 brings the sleigh.
        for ((pose, vehicle) in listOf(2 to "cart", 3 to "cart", 4 to "sleigh")) {
            val run = HostRun("--play", "horse:HorseController:$pose").seconds(1.0)
            assertTrue(run.has(vehicle))
            val grandpa = run.running("grandpa")
            assertTrue(grandpa is GrandpaAnimationAction)
            // The sleigh/idle animation is expected in the log for the cart poses too.
            assertTrue(run.log.contains("\"sleigh/idle\""))
            run.seconds(30.0)
            assertTrue(run.log.contains("host: HorseController finished"))
            assertTrue(run.running("grandpa") is DelayScript)
            // Any of the three counts as letting go: the vehicle removed, hidden or disposed.
            assertTrue(!run.has(vehicle) || !run.actor(vehicle).isVisible || run.actor(vehicle).isDisposed)
        }
    }

    @Test
    fun seasonalPoseIsTheCartInSummerAndTheSleighInWinterAndNeedsGrandpa() {
        for ((season, vehicle) in listOf("summer" to "cart", "winter" to "sleigh")) {
            val run = HostRun("--season", season).seconds(1.0)
            (run.controller("horse") as GrandpaActor).playSeasonalPose(false)
            assertTrue(run.seconds(1.0).has(vehicle))
        }
        // Without grandpa's controller running, the pose falls back to a plain walk on the road.
        val run = HostRun().seconds(1.0)
        (run.controller("grandpa") as ActorController).cancel()
        (run.controller("horse") as GrandpaActor).playSeasonalPose(false)
        run.seconds(1.0)
        assertTrue(!run.has("cart") && !run.has("sleigh"))
        // The fallback walk keeps the horse at depth 330, within 1.
        assertEquals(330f, run.actor("horse").worldZ, 1f)
    }
}
