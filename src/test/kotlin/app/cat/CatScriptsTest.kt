/*
 * Drives the simulated host with seeds, forced scripts and timed events, then checks the cat's
 * running script, its logged commands and its world position. Each test builds a fresh HostRun and
 * steps simulated time with seconds(). Results are read through running(), actor(), logged() and
 * the raw log, so every assertion depends on how much time has been stepped before it.
 */
package app.cat

import app.character.WalkerActor
import host.HostRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import script.DelayScript

class CatScriptsTest {
    @Test
    fun controllerStartsARoadCrossingAfterAnIdleDelayOf25To35Seconds() {
        // With seed 7 the idle delay ends between 24.9 and 35.1 seconds, so the cat is still
        // hidden and waiting at the first check and is crossing by the second.
        val run = HostRun("--seed", "7").seconds(24.9)
        assertTrue(run.running("cat") is DelayScript)
        assertFalse(run.actor("cat").isVisible)
        run.seconds(10.2)
        assertTrue(run.running("cat") is RoadCrossingActor)
        assertTrue(run.actor("cat").isVisible)
    }

    @Test
    fun controllerPublicCallsRunTheirScripts() {
        val run = HostRun().seconds(0.1)
        val controller = run.controller("cat") as VillageScriptController
        // Each call is checked straight away, so every assertion sees the script started by the
        // call just before it.
        controller.playFirstSequence()
        assertTrue(run.running("cat") is TreeShakeActor)
        controller.playThirdSequence()
        assertTrue(run.running("cat") is CrossingActor)
        controller.playSequence(1)
        assertTrue(run.running("cat") is RoadCrossingActor)
    }

    @Test
    fun crossingActorWalksItsRouteNodeByNodeAndYawns() {
        val run = HostRun("--play", "cat:CrossingActor").seconds(60.0)
        // The first ten MOVE targets are the route in order; the eleventh being 9 again shows the
        // route starts over after its last node.
        assertEquals(listOf(9, 12, 14, 15, 10, 11, 13, 20, 3, 2), run.logged("MOVE", "cat").take(10))
        assertTrue(run.log.contains("setState(YAWN, 0)"))
        assertEquals(9, run.logged("MOVE", "cat")[10])
    }

    @Test
    fun roadCrossingRunsOffTheRoadOnBewareRoad() {
        val calm = HostRun("--play", "cat:RoadCrossingActor:0").seconds(9.0)
        assertEquals(emptyList<Int>(), calm.logged("START_RUN", "cat"))
        // beware_road fires at 5 s. Only the warned run logs START_RUN, and its cat ends beyond z
        // 335, while the calm cat stays near the road at z 330.
        val warned = HostRun("--play", "cat:RoadCrossingActor:0", "--event", "beware_road@5").seconds(9.0)
        assertEquals(listOf(0), warned.logged("START_RUN", "cat"))
        // The road lies at z 330: the cat heads for 20 away from it.
        assertTrue(warned.actor("cat").worldZ > 335f)
        assertEquals(330f, calm.actor("cat").worldZ, 1f)
    }

    @Test
    fun treeShakeClimbsTheTreeAndComesDownBesideTheRoad() {
        val run = HostRun("--play", "cat:TreeShakeActor").seconds(25.0)
        assertEquals(listOf(0, 1, 2), run.logged("ACTION", "cat"))
        assertEquals(listOf(0), run.logged("ZMOVE_FROM_1", "cat"))
        assertEquals(-250f, run.actor("cat").worldX, 2f)
        assertEquals(330f, run.actor("cat").worldZ, 1f)
    }

    @Test
    fun treeBirdAndArrivalPlaceTheCatAndPlay() {
        val bird = HostRun("--play", "cat:TreeBirdActor").seconds(1.0)
        assertEquals(-500f, bird.actor("cat").worldX, 0.1f)
        assertEquals("idle/tree/tree_up_bird_1a", (bird.running("cat") as WalkerActor).trackAnimNames[0])
        val arrival = HostRun("--play", "cat:ArrivalActor").seconds(3.5)
        assertEquals(4, arrival.logged("YAWN", "cat").size)
    }
}
