/*
 * Checks the dog's controller, its entrance variants, grandpa's fetch game and pet pair, and the
 * idle howl. Each test drives the simulated host and matches the dog's setState and onEvent lines
 * in the log. Flags such as music_play and forced --play arguments choose which branch runs, and
 * the entrance helper turns the log into "NAME argument" strings, leaving out THINKING.
 */
package app.dog

import host.HostRun
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import app.character.Human
import app.character.WalkerActor
import script.DelayScript
import village.script.PetPairScript

class DogTest {
    /** The states the entrance logs, from 2000 up, in order. */
    private fun entrance(vararg args: String, seconds: Double = 12.0): List<String> =
        Regex("""===dog\.setState\((\w+), (-?\d+)\)""").findAll(HostRun(*args).seconds(seconds).log)
            .map { "${it.groupValues[1]} ${it.groupValues[2]}" }.filter { !it.startsWith("THINKING") }.toList()

    @Test
    fun controllerStartsAnEntranceAfterItsDelay() {
        val run = HostRun("--seed", "4").seconds(20.0)
        assertTrue(run.running("dog") is DelayScript)
        run.seconds(20.0)
        assertTrue(run.running("dog") is EntranceActor)
        assertTrue(run.actor("dog").isVisible)
    }

    @Test
    fun eachStartTypeEntersItsOwnWay() {
        // Types 0 and 1 begin with their own numbered states, and type 1 then moves to node 5.
        // Types 2 and 3 walk to node 5 and turn, and type 3 goes to node 21 first.
        assertEquals(listOf("2000 0", "2001 0", "2002 0"), entrance("--play", "dog:EntranceActor:0", seconds = 17.0).take(3))
        assertEquals(listOf("2003 0", "2001 0", "2004 0", "MOVE 5"), entrance("--play", "dog:EntranceActor:1", seconds = 20.0).take(4))
        assertEquals(listOf("MOVE 5", "TURN 1"), entrance("--play", "dog:EntranceActor:2").take(2))
        assertEquals(listOf("MOVE 21", "TURN 0", "MOVE 5", "TURN 1"), entrance("--play", "dog:EntranceActor:3").take(4))
        // Type 4 makes a single MOVE to node 15 and stands at z 700 after 2 s.
        val mirrored = HostRun("--play", "dog:EntranceActor:4").seconds(2.0)
        assertEquals(listOf(15), mirrored.logged("MOVE", "dog"))
        assertEquals(700f, mirrored.actor("dog").worldZ, 1f)
    }

    @Test
    fun musicOrTheBenchMakeTheChosenEntranceTheWalkToTheBench() {
        // Start type -1 with music playing turns into the walk to the bench: ALLOW_HEAD 0, then
        // RUN_FROM_OFFSCREEN 34, and later state 2005.
        val states = entrance("--flag", "music_play", "--play", "dog:EntranceActor:-1", seconds = 3.0)
        assertEquals(listOf("ALLOW_HEAD 0", "RUN_FROM_OFFSCREEN 34"), states.take(2))
        assertTrue(states.contains("2005 0"))
    }

    @Test
    fun theControllersDefaultEntranceIsTheWalkToTheBenchWhileMusicPlays() {
        val run = HostRun("--flag", "music_play").seconds(0.1)
        (run.controller("dog") as SpineHumanScript).playHumanDefault()
        // While music plays, the default entrance comes out as start type 5.
        assertEquals(5, (run.seconds(0.1).running("dog") as EntranceActor).getStartType())
    }

    @Test
    fun grandpasFetchGameGoesThroughTheDogsEventsToTheEnd() {
        val run = HostRun("--play", "grandpa:GrandpaDogPlay").seconds(300.0)
        val events = Regex("""===dog\.onEvent\((dog_fetch_\w+)\)""").findAll(run.log).map { it.groupValues[1] }.toList()
        assertEquals("dog_fetch_start", events.first())
        // dog_fetch_pet must come after the opening dog_fetch_start and before the last
        // dog_fetch_finish.
        assertTrue(events.indexOf("dog_fetch_pet") in 1 until events.lastIndexOf("dog_fetch_finish"))
        assertTrue(run.log.contains("host: GrandpaDogPlay finished"))
        // Each stick, caught in a jump or taken after a throw over, is brought back and put down.
        val sticks = run.logged("JUMP", "dog").size + run.logged("TAKE_STICK", "dog").size
        assertEquals(events.count { it == "dog_fetch_jump" || it == "dog_fetch_throwover_start" }, sticks)
        assertEquals(sticks, run.logged("PUT_STICK", "dog").size)
    }

    @Test
    fun petPairHasGrandpaPetTheDogWhileTheDogWaitsThenLetsBothGo() {
        // Grandpa is forced onto the bench with argument 0, and the dog into InteractionScript
        // with GRANDPA, in the same run.
        val run = HostRun("--play", "grandpa:GrandpaBench:0", "--play", "dog:InteractionScript:GRANDPA").seconds(1.0)
        val dog = run.running("dog") as InteractionScript
        val grandpa = run.running("grandpa") as WalkerActor
        // The pair is built by hand from the two running scripts, with 2002 and 27 passed as they
        // stand. Grandpa's ACTION 27 must then come before his EXTRACT_AI 0.
        PetPairScript(dog, grandpa, 2002, 27).start()
        run.seconds(40.0)
        val log = run.log
        val pet = log.indexOf("===grandpa.setState(ACTION, 27)")
        assertTrue(pet > 0)
        val extracted = log.indexOf("===grandpa.setState(EXTRACT_AI, 0)")
        assertTrue(extracted > pet)
        // Back on his own: the bench's actions go on.
        assertTrue(log.indexOf("===grandpa.setState(ACTION,", extracted) > extracted)
    }

    @Test
    fun dogsWalkStartedOnTheDogInViewKeepsItShownInItsPose() {
        val run = HostRun("--flag", "music_play", "--play", "dog:EntranceActor:-1").seconds(3.1)
        val howling = run.running("dog") as IdleScript
        assertTrue(run.actor("dog").isVisible)
        // A non-empty first track name shows a pose animation is set while the dog stays visible.
        assertNotEquals("", howling.trackAnimNames[0])
    }

    @Test
    fun afterThePetTheDogAsksAgainOnlyAtItsIntervals() {
        val run = HostRun("--play", "grandpa:GrandpaBench:0").seconds(1.0)
        val grandpa = run.running("grandpa") as WalkerActor
        // Polls every half second, up to 180 s, until grandpa's body track is bench_sleep.
        repeat(360) { if (grandpa.trackAnimNames[0] != "bench/bench_sleep") run.seconds(0.5) }
        // Asked while grandpa sleeps, he pets the dog; then both let go of the pair.
        val asked = run.log.length
        (run.controller("dog") as SpineHumanScript).runScript(InteractionScript(run.actor("dog"), Human.GRANDPA))
        run.seconds(20.0)
        assertTrue(run.log.indexOf("===grandpa.setState(EXTRACT_AI, 0)", asked) > 0)
        // Its wait cut short, the dog asks at once, then waits for its next ask instead of asking
        // every frame.
        val dog = run.running("dog") as WalkerActor
        dog.setState(3)
        run.seconds(1.0)
        assertEquals("DELAY", dog.stateName(dog.state))
    }

    @Test
    fun idleDogHowlsWhileMusicPlaysAndOtherwiseEnds() {
        val music = HostRun("--flag", "music_play", "--play", "dog:IdleScript").seconds(15.0)
        // With music the idle script plays the howl and is still running at 15 s; without music it
        // finishes within a second.
        assertTrue(music.log.contains("sound village/village_dog_howl"))
        assertFalse(music.log.contains("host: IdleScript finished"))
        assertTrue(HostRun("--play", "dog:IdleScript").seconds(1.0).log.contains("host: IdleScript finished"))
    }
}
