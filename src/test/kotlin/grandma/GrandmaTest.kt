/*
 * Plays grandma's scenes through the host and checks them mostly by the order of lines in the
 * captured log: her wander, the testbed walk, milking, waiting for a cow with no script, and
 * posing for grandpa's painting. Order checks compare indexOf positions, so a missing line gives
 * -1 and fails the comparison rather than being passed over. Two tests start a scene by hand with
 * runScript on a controller, after the run has advanced far enough for the actors to exist.
 */
package grandma

import app.character.WalkerActor
import app.grandpa.ActorController
import app.grandpa.GrandpaArtist
import host.HostRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GrandmaTest {
    @Test
    fun wanderGoesOutWalksFromNodeToNodeAndComesHome() {
        val run = HostRun("--play", "grandma:GrandmaWander").seconds(150.0)
        // State 501 must be set exactly once, with the value 1.
        assertEquals(listOf(1), run.logged("501", "grandma"))
        assertTrue(run.logged("ROUTE_TO_NODE", "grandma").size > 2)
        // END has to come after state 500. If END was never logged, its index is -1 and the check
        // fails.
        assertTrue(run.log.indexOf("===grandma.setState(END, 0)") > run.log.indexOf("===grandma.setState(500, 0)"))
        assertTrue(run.log.contains("host: GrandmaWander finished"))
    }

    @Test
    fun testbedWalksBesideNode29AndStaysThere() {
        val run = HostRun("--play", "grandma:GrandmaTestbed").seconds(20.0)
        // After 20 s she stands at x 530, within 5, and the testbed scene has not finished.
        assertEquals(530f, run.actor("grandma").worldX, 5f)
        assertFalse(run.log.contains("host: GrandmaTestbed finished"))
    }

    @Test
    fun milkingFillsTheBucketThenSheTurnsBackWithItFull() {
        val log = HostRun("--play", "grandma:GrandmaMilkCow").seconds(40.0).log
        val takes = log.indexOf("===grandma.attachItemToHand(slot=bucket")
        val filling = log.indexOf("===bucket: filling")
        val milks = log.indexOf("sound village/milking_")
        val full = log.indexOf("===bucket: full")
        // The range check also proves the lines were found. Taking the bucket comes at index 0 or
        // later and before filling, and filling comes before the first milking sound.
        assertTrue(takes in 0 until filling && filling < milks)
        // She turns back carrying it full in her left hand, and takes it home.
        assertTrue(log.indexOf("===grandma.attachItemToHand(slot=object_l", milks) in milks until full)
        assertTrue(log.indexOf("host: GrandmaMilkCow finished") > full)
    }

    @Test
    fun milkingWaitsForACowThatHasNoScript() {
        val run = HostRun().seconds(0.1)
        val controller = run.controller("grandma") as ActorController
        controller.runScript(GrandmaMilkCow(controller, run.actor("grandma"), 0), null)
        // She waits beside the spot for the cow that her bucket called; the cow loses its script.
        while (!run.log.contains("===grandma.setState(WAIT_COW")) run.seconds(0.1)
        run.actor("cow").script = null
        assertEquals(2001, (run.seconds(5.0).running("grandma") as WalkerActor).state)
    }

    @Test
    fun grandpaPaintsGrandmaWhoComesToTheBenchAndWaitsForTheLastStroke() {
        val log = HostRun("--play", "grandpa:GrandpaArtist:1").seconds(80.0).log
        assertTrue(log.contains("run script: grandma_bench"))
        val poses = log.indexOf("> \"artist/monalisa/pose\"")
        val start = log.indexOf("===grandpa.setState(ACTION, 36)")
        // The pose animation must be logged, and before grandpa's ACTION 36.
        assertTrue(poses in 0 until start)
        // Strokes 23 to 28 in order, then the barrier; she stands up only after it.
        val strokes = Regex("""===grandpa\.setState\(ACTION, (2[3-8])\)""").findAll(log).map { it.groupValues[1].toInt() }.toList()
        assertEquals((23..28).toList(), strokes)
        val barrier = log.indexOf("===grandpa.setState(BARRIER, 0)")
        // Both her stand animation and the end of her bench script must come after the BARRIER
        // state.
        assertTrue(log.indexOf("> \"artist/monalisa/stand\"") > barrier)
        assertTrue(log.indexOf("finish script: grandma_bench") > barrier)
        assertTrue(log.contains("host: GrandpaArtist finished"))
    }

    @Test
    fun busyGrandmaDoesNotAnswerSoGrandpaPaintsTheTree() {
        // The testbed keeps grandma busy, so the painting started by hand below gets no answer
        // from her.
        val run = HostRun("--play", "grandma:GrandmaTestbed").seconds(1.0)
        val controller = run.controller("grandpa") as ActorController
        controller.runScript(GrandpaArtist(controller, run.actor("grandpa"), 1), null)
        run.seconds(60.0)
        assertFalse(run.log.contains("run script: grandma_bench"))
        val actions = run.logged("ACTION", "grandpa")
        // This version starts with ACTION 6, runs 8 to 13 in order and ends with 7. Other values
        // in between are ignored by the filter.
        assertEquals(6, actions.first())
        assertEquals((8..13).toList(), actions.filter { it in 8..13 })
        assertEquals(7, actions.last())
        assertTrue(run.log.contains("finish script: grandpa_artist"))
    }
}
