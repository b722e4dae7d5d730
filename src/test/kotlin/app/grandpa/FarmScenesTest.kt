/*
 * Plays grandpa's farm scenes (woodcutting, workouts, mushrooms, the pig chase, the well and
 * fishing) through forced --play runs. It checks the states and sounds they log and that each
 * reports its end. Events, seasons and seeds pick the branches, and two checks reach into the
 * landscape's life object for the pig actor and the route plan's nodes.
 */
package app.grandpa

import app.character.WalkerActor
import host.HostRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FarmScenesTest {
    /**
     * Lists grandpa's setState names in log order, keeping repeats and numeric names, and drops
     * THINKING.
     */
    private fun states(run: HostRun): List<String> =
        Regex("""===grandpa\.setState\((\w+), -?\d+\)""").findAll(run.log).map { it.groupValues[1] }
            .filter { it != "THINKING" }.toList()

    private fun finished(run: HostRun, scene: String) = run.log.contains("host: $scene finished")

    @Test
    fun woodcutterChopsAndCollectsTheFirewoodUnlessRainStopsTheChopping() {
        val run = HostRun("--play", "grandpa:GrandpaWoodcutter").seconds(150.0)
        assertTrue(states(run).containsAll(listOf("CHOP", "COLLECT", "HOME_IN")))
        assertTrue(run.log.contains("sound village/chop.ogg"))
        assertTrue(finished(run, "GrandpaWoodcutter"))
        val wet = HostRun("--play", "grandpa:GrandpaWoodcutter", "--event", "rain@8").seconds(150.0)
        // With rain at 8 s, no CHOP, FAIL1, FAIL2 or IDLE may follow the first state 2007, yet
        // COLLECT still must.
        val afterRain = states(wet).dropWhile { it != "2007" }.drop(1)
        assertFalse(afterRain.any { it in listOf("CHOP", "FAIL1", "FAIL2", "IDLE") }, afterRain.toString())
        assertTrue(afterRain.contains("COLLECT"))
    }

    @Test
    fun workoutModesHaveTheirExercisesAndTheOutfitFollowsTheSeason() {
        // Each of modes 0, 1 and 2 must show its own exercises, and the autumn run of mode 1 logs
        // SKIN_SPORT.
        val moods = HostRun("--play", "grandpa:GrandpaWorkout:0").seconds(80.0)
        assertTrue(states(moods).containsAll(listOf("SKIN_NAKED", "WORKOUT1", "BREATH")))
        val routine = HostRun("--season", "autumn", "--play", "grandpa:GrandpaWorkout:1").seconds(120.0)
        assertTrue(states(routine).containsAll(listOf("SKIN_SPORT", "PLANK_START", "HEADSTAND", "WHEEL")))
        val lotus = HostRun("--play", "grandpa:GrandpaWorkout:2").seconds(80.0)
        assertTrue(states(lotus).any { it.startsWith("LOTOS") })
        assertTrue(listOf(moods, routine, lotus).all { finished(it, "GrandpaWorkout") })
        // With seed 1 the controller picks a workout in autumn and in winter (in the winter outfit, 1005), and it ends.
        for (season in listOf("autumn", "winter")) {
            val day = HostRun("--season", season, "--seed", "1").seconds(400.0)
            assertTrue(day.log.contains("finish script: grandpa_workout"), season)
            assertEquals(season == "winter", states(day).contains("1005"), season)
        }
    }

    @Test
    fun mushroomsPigAndWellRunToTheirEnds() {
        // The mushrooms scene must reach IT_SEEMS and end. The pig run is checked 3 s in, with the
        // pig shown, and then must end within 60 s more.
        val mushrooms = HostRun("--play", "grandpa:MushroomsScene").seconds(250.0)
        assertTrue(states(mushrooms).contains("IT_SEEMS"))
        assertTrue(finished(mushrooms, "MushroomsScene"))
        val pig = HostRun("--play", "grandpa:PigPursuitScene").seconds(3.0)
        val pigActor = pig.host.landscape.getLife().pigActor
        val grandpa = pig.actor("grandpa")
        assertTrue(pigActor.isVisible)
        // The pig runs 200 ahead of grandpa.
        assertEquals(200f, Math.abs(pigActor.worldX - grandpa.worldX), 1f)
        assertTrue(finished(pig.seconds(60.0), "PigPursuitScene"))
        // The pursuit took the pig off the stage at its end; the next one has it back.
        val controller = pig.controller("grandpa") as ActorController
        controller.runScript(PigPursuitScene(controller, grandpa), null)
        pig.seconds(3.0)
        assertTrue(pigActor.stage != null)
        val well = HostRun("--play", "grandpa:WellScene").seconds(80.0)
        assertTrue(states(well).contains("TAKE_WATER"))
        assertTrue(finished(well, "WellScene"))
    }

    @Test
    fun fishingCatchesAndMissesAndTheGoldenFishComesFirst() {
        val run = HostRun("--play", "grandpa:FishingActor").seconds(250.0)
        assertTrue(states(run).containsAll(listOf("START_FISHING", "FISHING_SUCCESS", "FISHING_FAIL", "STOP_FISHING")))
        assertTrue(finished(run, "FishingActor"))
        // The golden fish is caught over several seconds.
        val golden = HostRun("--play", "grandpa:FishingActor:goldenFish").seconds(5.0)
        // With the goldenFish argument the only states logged in 5 s are the fisherman skeleton,
        // the default skin and an immediate success. Grandpa then stands at node 18's x.
        assertEquals(listOf("SKEL_FISHERMAN", "SKIN_DEFAULT", "FISHING_SUCCESS"), states(golden))
        val node18 = golden.host.landscape.getLife().getRoutePlan().getNode(18).position
        assertEquals(node18.data[0], (golden.running("grandpa") as WalkerActor).actor.worldX, 1f)
    }
}
