/*
 * Checks grandpa's controller, the house door and several scenes. These cover leaving and
 * returning through the door, single actions, wander, the shaman dance, looping scenes, home-in
 * and home-out choices, skin and head states, and hand tracks. Runs are set up by seed, season,
 * events and forced scripts. Results come from log lines, logged commands and the scene's getters.
 */
package app.grandpa

import app.character.CharacterHeadController
import host.HostRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import script.DelayScript

class GrandpaTest {
    private fun finished(run: HostRun, scene: String) = run.log.contains("host: $scene finished")

    @Test
    fun controllerTakesGrandpaOutThroughTheDoorForASceneAndBackIn() {
        val run = HostRun("--seed", "3").seconds(20.0)
        assertTrue(run.running("grandpa") is DelayScript)
        assertFalse(run.actor("grandpa").isVisible)
        // The delay is 20 to 40 s.
        run.seconds(20.1)
        assertTrue(run.log.contains("run script: grandpa_"))
        // The extra 560 s covers a scene, the door sound and going home. At least one finish and a
        // second script start show that the controller goes on to another scene.
        run.seconds(560.0)
        assertTrue(run.log.contains("sound village/door_open_"))
        assertTrue(run.log.contains("home_in"))
        assertTrue(Regex("finish script: grandpa_\\w+").findAll(run.log).count() >= 1)
        assertTrue(Regex("run script: grandpa_\\w+").findAll(run.log).count() >= 2)
    }

    @Test
    fun doorEventsOpenAndShutTheDoor() {
        val run = HostRun().seconds(0.1)
        val life = run.host.landscape.getLife()
        // Playing open_home_out_run on the door animator opens the door within 0.2 s, and it
        // closes again, with its sound, by 2.5 s later.
        life.doorAnimator.playAnimation("open_home_out_run", 1f)
        run.seconds(0.2)
        assertTrue(life.getDoor().isOpen())
        run.seconds(2.5)
        assertFalse(life.getDoor().isOpen())
        assertTrue(run.log.contains("sound village/door_close_"))
    }

    @Test
    fun doorTappedWhileGrandpaIsInsideSendsHimOut() {
        val run = HostRun().seconds(0.1)
        // Dispatching onTap with the door actor while grandpa is inside starts a GrandpaScene at
        // once, without stepping time.
        run.actor("door_spn").onTap.dispatch(run.actor("door_spn"))
        assertTrue(run.running("grandpa") is GrandpaScene)
    }

    @Test
    fun singleActionsPopUpOrWalkOutAndEnd() {
        val fist = HostRun("--play", "grandpa:GrandpaSingleAction:0").seconds(3.0)
        // Action 0 logs one FIST; action 1 logs FEED_CHICKEN twice and walks to node 20.
        assertEquals(listOf(0), fist.logged("FIST", "grandpa"))
        assertTrue(finished(fist, "GrandpaSingleAction"))
        val feed = HostRun("--play", "grandpa:GrandpaSingleAction:1").seconds(60.0)
        assertEquals(listOf(0, 0), feed.logged("FEED_CHICKEN", "grandpa"))
        assertTrue(feed.logged("MOVE", "grandpa").contains(20))
        assertTrue(finished(feed, "GrandpaSingleAction"))
        // With seed 1 the controller's second scene is a daytime single action: it ends too.
        assertTrue(HostRun("--seed", "1").seconds(300.0).log.contains("finish script: grandpa_single_action"))
    }

    @Test
    fun wanderAndShamanGoOutAndComeHome() {
        val wander = HostRun("--play", "grandpa:GrandpaWander").seconds(180.0)
        assertTrue(wander.logged("ACTION", "grandpa").isNotEmpty())
        assertTrue(finished(wander, "GrandpaWander"))
        val shaman = HostRun("--play", "grandpa:GrandpaShamanAction").seconds(60.0)
        // The shaman's state 2000 takes the arguments 0, 2, 3, 1 in that order.
        assertEquals(listOf(0, 2, 3, 1), shaman.logged("2000", "grandpa").take(4))
        assertTrue(finished(shaman, "GrandpaShamanAction"))
    }

    @Test
    fun rainEndsTheShamanDanceWithAJump() {
        val run = HostRun("--play", "grandpa:GrandpaShamanAction", "--event", "rain@16").seconds(20.0)
        // With rain at 16 s the last two 2000 arguments are 1 then 4, and argument 2 never appears
        // after the first two.
        assertEquals(listOf(1, 4), run.logged("2000", "grandpa").takeLast(2))
        assertFalse(run.logged("2000", "grandpa").drop(2).contains(2))
    }

    @Test
    fun loopingScenesWalkTheirWaysAndKeepPlaying() {
        val around = HostRun("--play", "grandpa:GrandpaWalkAroundHouse").seconds(40.0)
        // The same ten-node route the cat's CrossingActor walks.
        assertEquals(listOf(9, 12, 14, 15, 10, 11, 13, 20, 3, 2), around.logged("MOVE", "grandpa").take(10))
        val testbed = HostRun("--play", "grandpa:GrandpaTestbed").seconds(60.0)
        // The testbed leaves grandpa at x 380 after 60 s; the animation action keeps playing the
        // track named in its argument.
        assertEquals(380f, testbed.actor("grandpa").worldX, 1f)
        val sleigh = HostRun("--play", "grandpa:GrandpaAnimationAction:sleigh/idle").seconds(30.0)
        assertEquals("sleigh/idle", (sleigh.running("grandpa") as GrandpaScene).trackAnimNames[0])
    }

    @Test
    fun homeInAndHomeOutChooseTheirAnimationsAndDoors() {
        val run = HostRun("--play", "grandpa:GrandpaWalkAroundHouse").seconds(1.0)
        val scene = run.running("grandpa") as GrandpaScene
        // Types 1 and 2 give scene entries and type 0 the direct one. Home type 2 makes the way
        // out the sad one, and an umbrella in hand 0 forces the direct entry even for type 1.
        assertEquals(Pair("home_in/scene", "open_home_in_scene"), scene.getHomeInAnimation(1))
        assertEquals(Pair("home_in/scene_pig2", "open_scene_pig2"), scene.getHomeInAnimation(2))
        assertEquals(Pair("home_in/direct", "open_home_in"), scene.getHomeInAnimation(0))
        assertEquals(Pair("home_out/default", "open_home_out"), scene.getHomeOutAnimation(false))
        scene.setHomeType(2)
        assertEquals(Pair("home_out/sad", "open_home_out_sad"), scene.getHomeOutAnimation(false))
        scene.attachItemToHand(0, 0, "umbrella", null, 0f, 1f)
        assertEquals(Pair("home_in/direct", "open_home_in"), scene.getHomeInAnimation(1))
    }

    @Test
    fun scenesThatOverrideSetStateStillReachTheSceneAndHeadStates() {
        val run = HostRun("--season", "winter", "--play", "grandpa:GrandpaShamanAction").seconds(2.5)
        // In winter the shaman scene still logs SKIN_DEFAULT and HOME_OUT, and the skeleton's skin
        // is winter.
        assertTrue(run.log.contains("setState(SKIN_DEFAULT, 0)"))
        assertEquals("winter", run.actor("grandpa").spineObject.skeleton.skin)
        assertTrue(run.log.contains("setState(HOME_OUT, 0)"))
        assertEquals(listOf(0), run.logged("STRETCH", "grandpa"))
    }

    @Test
    fun handTracksFollowTheBodyAnimation() {
        val log = HostRun("--play", "grandpa:GrandpaShamanAction").seconds(12.0).log
        // Body names from track 0 under walk/ and hand names from tracks 1 and 2 are each reduced
        // to their changes, and the two sequences must match, leaving out home_out hands.
        val bodies = Regex("""grandpa: tr0: "[^"]*" > "walk/([^"]+)"""").findAll(log).map { it.groupValues[1] }.toList()
        val hands = Regex("""grandpa: tr[12]: "[^"]*" > "tracks/hand/([^"]+)/hand_carry_(left|right)"""").findAll(log)
            .map { it.groupValues[1] }.filter { it != "home_out" }.toList()
        assertTrue(bodies.size >= 3)
        fun changes(names: List<String>) = names.filterIndexed { i, name -> i == 0 || names[i - 1] != name }
        assertEquals(changes(bodies), changes(hands))
        assertTrue(log.contains(""""tracks/hand/home_out/hand_carry_right""""))
        // The queued walk, started with a hand track, keeps its footsteps.
        assertTrue(log.substringAfter("> \"walk/45\"").contains("sound village/footsteps"))
    }
}
