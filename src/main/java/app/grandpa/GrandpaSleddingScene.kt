/*
 * Runs a sledding variant of the grandpa scene. The character always uses the single "sled/walk"
 * animation, slowed by the inverse of speedScale. Once the villageScene pig actor loads, it is
 * added to the actor container and plays a sled idle and wave sequence. refreshVisibility queues
 * states 1001 and 1002 and places the character just beyond the left or right screen edge, facing
 * inward. It then queues commands toward one end of the nav graph built in init and attaches the
 * sled skeleton before the base visibility logic runs.
 */
package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import color.createColorTransform
import geom.Vector2
import app.mood.Mood
import rs.lib.mp.spine.SpineObject

class GrandpaSleddingScene(controller: ActorController, actor: SpineActor, private val mood: Mood, flags: Int = 0) : GrandpaScene("grandpa_pig_sledding", controller, actor, flags) {
    /**
     * With the base speedScale of 1.3 this is about 0.77, so sled animations and sled walking
     * speed both run slower.
     */
    private val sledSpeed = 1 / speedScale
    private val sledAnims = arrayOf("sled/walk")
    private val routeEndNodes = arrayOf(24, 22)

    private val spineObject: SpineObject
        private get() = villageScene.pigActor.spineObject

    override fun getSpeedFactor(trackIndex: Int, name: String): Float {
        return if (sledAnims.contains(name)) sledSpeed else super.getSpeedFactor(trackIndex, name)
    }

    override fun onPrepare() {
        super.onPrepare()
        val sled = villageScene.pigActor
        // Replaces the base class's no-op callback, so the sled ride starts only after the pig
        // actor has loaded.
        sled.setOnLoaded { _ -> startSledRide(sled) }
    }

    private fun startSledRide(item: SpineActor) {
        // Returns early when villageScene.isDisposed is true, so the actor is never added.
        if (villageScene.isDisposed) return
        villageScene.actorContainer.addChild(item)
        villageScene.pigActor.setVisible(true)
        spineObject.setPlaying(true)
        // Three "sled/idle" plays, the first with false as its last argument and the rest with
        // true, then one wave, then a looping idle.
        for (i in 0..2) {
            spineObject.setAnimation(0, "sled/idle", false, i > 0)
        }
        spineObject.setAnimation(0, "sled/wave", false, true)
        spineObject.setAnimation(0, "sled/idle", true, true)
    }

    override fun getAnimationSpeed(): Float {
        // Returns 0 when track 0 has no current entry.
        val animName = spine.state.getCurrent(0)?.animationName ?: return 0f
        return when (animName) {
            sledAnims[0] -> defaultWalkSpeed * sledSpeed
            else -> super.getAnimationSpeed()
        }
    }

    override fun reset() {
        super.reset()
        removeAttachment("pig", "sled")
    }

    override fun refreshVisibility() {
        queueState(1001)
        queueState(1002)
        // Picks the left-edge start (0) or the right-edge start (1) at random.
        val startType = random.nextInt(2)
        when (startType) {
            0 -> {
                val borderPos = Vector2(0f, 0f)
                // Each pass snaps the position to the nav graph for world Z and sets screen X to
                // the left border in container coordinates; the character is then moved 35 units
                // farther left.
                for (i in 0..4) {
                    val pos = Vector2(characterActor.worldX, characterActor.worldZ)
                    navGraph.snap(pos).let { characterActor.setWorldZ(it.toArray()[1]) }
                    characterActor.setScreenX(container.globalToLocal(borderPos).toArray()[0])
                }
                characterActor.setWorldX(characterActor.worldX - 35)
                direction2 = 2
                addCommand(12, 100)
                // Uses the same node ids as the two ends of the nav graph built in init.
                addCommand(15, routeEndNodes.last())
            }

            1 -> {
                // The right border is the viewport width; the character is moved 35 units past it,
                // faces direction 1 and goes to node 24.
                val borderPos = Vector2(landscapeView.viewport.rect.width, 0f)
                for (i in 0..4) {
                    val pos = Vector2(characterActor.worldX, characterActor.worldZ)
                    navGraph.snap(pos).let { characterActor.setWorldZ(it.toArray()[1]) }
                    characterActor.setScreenX(container.globalToLocal(borderPos).toArray()[0])
                }
                characterActor.setWorldX(characterActor.worldX + 35)
                direction2 = 1
                addCommand(12, -100)
                addCommand(15, routeEndNodes.first())
            }

            else -> throw Exception("Unknown start type: " + startType)
        }
        attachSkeleton("sled", "sled", 1f, 1f, 0f, 0f, 0f, -5f, 0f, 0f, false, "pig")
        // Slot "wite" gets a color transform built from 1f. Culling is turned off only after the
        // base refresh has run.
        spine.setSlotColorTransform("wite", createColorTransform(1f))
        super.refreshVisibility()
        spine.setUseCulling(false)
    }

    override fun onReset() {
        queueState(5)
    }

    override fun getAnimName(angle: Float, facingDown: Boolean): String {
        // Ignores the angle and facing, so every move uses the sled walk animation.
        return sledAnims[0]
    }

    init {
        // The id list starts with 24 and ends with 22, the routeEndNodes passed to command 15.
        setNavGraph(villageScene.navigation.buildGraph(listOf(routeEndNodes[0], 5, 0, 23, 1, 21, routeEndNodes[1])))
    }

    companion object
}
