/*
 * Runs grandpa's summer scenes on the simulated host: the apple tree, digging, mowing, the kite,
 * sunbathing and swimming. It checks their states, sounds, positions and end times. The states
 * helper folds consecutive repeats so each run of a state counts once. finishedAt reads the time
 * stamp of the host's finish line, which lets dry and rainy runs be compared.
 */
package app.grandpa

import app.character.WalkerActor
import host.HostRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.abs
import rs.lib.mp.pixi.Convex
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class SummerScenesTest {
    /** The scene's states from 2000 up, by name, in the order they began, repeats folded. */
    private fun states(run: HostRun): List<String> =
        Regex("""===grandpa\.setState\((\w+), -?\d+\)""").findAll(run.log).map { it.groupValues[1] }
            .filter { it != "THINKING" }.toList().fold(listOf()) { all, s -> if (all.lastOrNull() == s) all else all + s }

    /** When the scene finished, in simulated seconds, or null. */
    private fun finishedAt(run: HostRun, scene: String): Double? =
        Regex("""\[ *([\d.]+)] host: $scene finished""").find(run.log)?.groupValues?.get(1)?.toDouble()

    @Test
    fun appleTreeKicksAndShakesTheTreeThenGoesHome() {
        val run = HostRun("--play", "grandpa:GrandpaAppleTree").seconds(150.0)
        // Actions 0 to 2 kick or shake the tree.
        assertTrue(run.logged("ACTION", "grandpa").any { it < 3 })
        assertTrue(run.log.contains("sound village/kick.ogg") && run.log.contains("sound village/treeshake"))
        assertTrue(finishedAt(run, "GrandpaAppleTree") != null)
    }

    @Test
    fun theShakeDropsTheBirdCallsOfTheCatOnTheTree() {
        val run = HostRun("--play", "cat:RoadCrossingActor:0").seconds(1.0)
        val cat = run.running("cat") as WalkerActor
        // Three 1012 commands with argument 1 and one with argument 2 are queued on the cat. After
        // the apple tree scene starts, removeCmd finds no argument-1 command left but still finds
        // the argument-2 one.
        repeat(3) { cat.addCommand(1012, 1) }
        cat.addCommand(1012, 2)
        val controller = run.controller("grandpa") as ActorController
        controller.runScript(GrandpaAppleTree(controller, run.actor("grandpa"), controller.mood()), null)
        assertFalse(cat.removeCmd { it == Pair(1012, 1) })
        assertTrue(cat.removeCmd { it == Pair(1012, 2) })
    }

    @Test
    fun diggingMowingAndTheKiteRunTheirStepsToTheEnd() {
        val digging = HostRun("--play", "grandpa:GrandpaDiggingScene").seconds(300.0)
        // Digging and mowing must show their tool, their work states and HOME_IN and finish within
        // 300 s; the state list is the failure message.
        assertTrue(states(digging).containsAll(listOf("SHOW_SPADE", "DIGS", "HOME_IN")), states(digging).toString())
        assertTrue(finishedAt(digging, "GrandpaDiggingScene") != null, states(digging).toString())
        assertTrue(digging.log.contains("sound village/dig.ogg"))
        val mow = HostRun("--play", "grandpa:GrandpaMow").seconds(300.0)
        assertTrue(states(mow).containsAll(listOf("SHOW_MOWER", "BEGIN_LINE", "MOWS", "HOME_IN")))
        assertTrue(finishedAt(mow, "GrandpaMow") != null)
        val kite = HostRun("--play", "grandpa:GrandpaKite").seconds(12.0)
        // His own turn ends in the pose it turned to, and the kite's stand follows from there.
        assertTrue(kite.log.contains("""grandpa: tr0: "rotation/0" > "stand""""))
        // Running, grandpa holds the kite up in the air on its rope, over his hand.
        val flying = kite.host.landscape.getLife().getContainer().children.first { it is LandscapeActor && it.content is Convex } as LandscapeActor
        // The kite is the first LandscapeActor in the landscape container whose content is a
        // Convex. It must sit above y -90 and within 50 of grandpa on x.
        assertTrue(flying.worldY < -90f && abs(flying.worldX - kite.actor("grandpa").worldX) < 50f, "${flying.worldX} ${flying.worldY}")
        val flight = states(kite.seconds(48.0))
        // After 48 s more, state 2000 must appear before 2001 in the folded list.
        assertTrue(flight.indexOf("2000") in 0 until flight.indexOf("2001"))
        assertTrue(finishedAt(kite, "GrandpaKite") != null)
    }

    @Test
    fun mowingAndDiggingStayOnTheLawnBetweenTheRoadAndTheHouse() {
        // Both mow arguments are sampled every 2 s for 120 s and must stay between z 320 and 470.
        for (arg in 0..1) {
            val run = HostRun("--play", "grandpa:GrandpaMow:$arg")
            repeat(60) {
                run.seconds(2.0)
                assertTrue(run.actor("grandpa").worldZ in 320f..470f, "GrandpaMow:$arg")
            }
        }
        // The digging spot is drawn without the seed, so several runs take both; his own steps stay on the lawn.
        repeat(8) { i ->
            val run = HostRun("--play", "grandpa:GrandpaDiggingScene:${i % 2}")
            // Up to 200 one-second samples count only while the running walker's state is 2000 or
            // above.
            val depths = (1..200).mapNotNull {
                val scene = run.seconds(1.0).running("grandpa") as? WalkerActor
                if (scene != null && scene.state >= 2000) run.actor("grandpa").worldZ else null
            }
            assertTrue(depths.isNotEmpty() && depths.all { it in 320f..470f }, depths.toString())
        }
    }

    @Test
    fun rainEndsSunbathingAndSwimmingEarly() {
        for (scene in listOf("GrandpaSunbathe", "GrandpaSwimming:true", "GrandpaSwimming:false")) {
            val name = scene.substringBefore(':')
            // Each scene's dry finish time is the baseline. Rain at 40 s must finish the scene
            // sooner and lead to home_in after the rain event.
            val dryRun = HostRun("--play", "grandpa:$scene").seconds(400.0)
            val dry = finishedAt(dryRun, name)!!
            // Without rain he walks out and tests the water before he jumps in.
            assertEquals(scene.endsWith("false"), dryRun.log.contains("> \"swimming/testing_water"), scene)
            val wet = HostRun("--play", "grandpa:$scene", "--event", "rain@40").seconds(400.0)
            assertTrue(finishedAt(wet, name)!! < dry, scene)
            assertTrue(wet.log.substringAfter("host: event rain").contains("home_in"), scene)
        }
    }

    @Test
    fun onARainySummerDayHisDayMaySendHimRunningOutIntoTheWater() {
        // Seed 4 on a rainy summer day at hour 10 starts the swimming script before he runs out by
        // home_out_run.
        val log = HostRun("--seed", "4", "--season", "summer", "--hour", "10", "--event", "rain@5").seconds(45.0).log
        val out = log.indexOf("> \"home_out/home_out_run\"")
        assertTrue(out > log.indexOf("run script: grandpa_swimming"))
        // The door closes behind him before he jumps in.
        assertTrue(log.indexOf("sound village/door_close", out) in out until log.indexOf("> \"swimming/jump_after_run\""))
    }
}
