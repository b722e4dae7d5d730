/*
 * Runs a scene in which the spine actor flies a kite. onPrepare builds a textured kite quad and
 * three rope paths as hidden extra actors. Entering state 2000 gives the ropes physics bodies
 * joined to the kite's bottom vertex, and onTick ramps the joint length factor from 0 to 1 over
 * five seconds. State 2001 ramps it back to 0, removes the bodies and eases the kite back to the
 * hand bone. While bodies exist, each tick applies wind, pins the rope's first body to the
 * "object_l" bone and turns the kite with a torque; reset disposes every actor that onPrepare
 * made.
 */
package app.grandpa

import util.Debug
import util.DirectionUtils
import geom.Easing
import geom.Vector2
import util.ColorUtils
import physics.Physics
import rs.core.p
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.LoadTask
import rs.lib.mp.pixi.Path
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sign

class GrandpaKite(controller: ActorController, spineActor: SpineActor, flags: Int) :
    GrandpaScene("grandpa_kite", controller, spineActor, flags) {

    /**
     * Holds every actor built in onPrepare, so onTick can copy the spine actor's color transform
     * onto each one and reset can dispose them together.
     */
    private val extraActors = mutableListOf<LandscapeActor>()

    private lateinit var kiteActor: LandscapeActor
    private lateinit var ropeActor: LandscapeActor
    private lateinit var freeRopeActor1: LandscapeActor
    private lateinit var freeRopeActor2: LandscapeActor
    /**
     * Seconds since state 2000 or 2001 was entered; setState2 sets it back to 0 on each entry.
     */
    private var rampTime = 0f
    /**
     * Lets createShapes build bodies only once; removeShapes clears it so a later state 2000 can
     * build them again.
     */
    private var shapesCreated = false
    /**
     * Joint ids that addRopeShape returns for all three ropes; applyJointLengthFactor scales every
     * id in this list.
     */
    private val joints = mutableListOf<Long>()

    /**
     * Needs onPrepare to have set the lateinit actors. It places the rope points in world
     * coordinates, then turns each path into a physics rope joined to the kite.
     */
    private fun createShapes() {
        if (this.shapesCreated) return
        this.shapesCreated = true

        val kiteShape = this.kiteActor.content as Convex
        this.kiteActor.addConvexShape(3.0f, 0.5f, 1.0f, 0.3f, -1.2f, -25f)

        var objectL = this.spineActor.getBonePosition("object_l")
        val kiteWorldPos = this.kiteActor.getWorldPositionXY()
        // Vertex 2 is the kite's bottom point (0, 60); rotating it by the kite's rotation and
        // adding the kite's world position gives where the ropes attach.
        val holdingVertex = kiteShape.vertices[2]
        val holdingPointWorld = kiteWorldPos.add(holdingVertex.rotate(this.kiteActor.rotation))

        // Stretch the rope straight from the hand to the kite
        val ropeShape = this.ropeActor.content as Path
        // Point i sits at fraction i/14 of the way from the hand to the kite: point 0 is at the
        // hand, point 7 is halfway and point 14 is on the kite.
        for (i in 0 until 15) {
            ropeShape.points[i] = objectL.add(holdingPointWorld.sub(objectL).mul(i / 14f))
        }

        this.ropeActor.isVisible = true
        joints.addAll(
            this.ropeActor.addRopeShape(
                ropeShape.segmentLength, 0.1f, Vector2(0f, 10f), 0f,
                true, true
            )
        )
        // Joins rope point 14, which the loop put on the kite, to kite vertex 2.
        this.kiteActor.addJointBall(this.ropeActor, 0, 14, kiteShape.vertices[2], Vector2(0f, 0f))

        val freeRopeShape1: Path = this.freeRopeActor1.content as Path
        // Every point starts on the attach point, and each rope hangs from its point 0 as a loose
        // tail with segments twice as long as the main rope's.
        freeRopeShape1.points.fill(holdingPointWorld)

        this.freeRopeActor1.isVisible = true
        joints.addAll(
            this.freeRopeActor1.addRopeShape(
                ropeShape.segmentLength * 2.0f,
                0.1f, Vector2(0f, 18f), 1.3f, true
            )
        )
        this.kiteActor.addJointBall(this.freeRopeActor1, 0, 0, kiteShape.vertices[2], Vector2(0f))

        val freeRopeShape2: Path = this.freeRopeActor2.content as Path
        freeRopeShape2.points.fill(holdingPointWorld)

        this.freeRopeActor2.isVisible = true
        joints.addAll(
            this.freeRopeActor2.addRopeShape(
                ropeShape.segmentLength * 2.0f,
                0.1f, Vector2(0f, 12f), 1.3f, true
            )
        )
        this.kiteActor.addJointBall(this.freeRopeActor2, 0, 0, kiteShape.vertices[2], Vector2(0f))
    }

    /**
     * Clears the joint ids first, so later applyJointLengthFactor calls in state 2001 loop over
     * nothing.
     */
    private fun removeShapes() {
        this.joints.clear()

        this.kiteActor.removeShape()
        this.ropeActor.removeShape()
        this.freeRopeActor1.removeShape()
        this.freeRopeActor2.removeShape()
        this.freeRopeActor1.isVisible = false
        this.freeRopeActor2.isVisible = false
        this.freeRopeActor1.isVisible = false
        this.ropeActor.isVisible = false
        this.shapesCreated = false
    }

    private fun applyJointLengthFactor(factor: Float) {
        val world = Physics.engine.world
        for (joint in this.joints) {
            world.setJointLengthFactor(joint, factor)
        }
    }

    override fun onPrepare() {
        super.onPrepare()
        // Diamond from top (0,-33) to bottom (0,60), 93 units tall, with side points at y 0.
        val vertexes = arrayOf(
            Vector2(0f, -33f),
            Vector2(22f, 0f),
            Vector2(0f, 60f),
            Vector2(-22f, 0f)
        )
        val kiteShape = Convex()
        kiteShape.setColor(0xffffff)
        kiteShape.setVertices(
            vertexes
        )

        // Side UVs use 11/31 because the side points lie 33 of 93 units below the top, and 33/93 =
        // 11/31, so the texture keeps its vertical proportions.
        val uv = arrayOf(
            Vector2(0.5f, 0f),
            Vector2(1f, 11f / 31f),
            Vector2(0.5f, 1f),
            Vector2(0f, 11f / 31f)
        )
        kiteShape.setUvs(
            uv
        )

        this.kiteActor = LandscapeActor(this.landscapeView, kiteShape)
        this.container.addChild(kiteActor)
        this.extraActors.add(this.kiteActor)
        this.kiteActor.isZOrderUpdateEnabled = true
        this.kiteActor.isVisible = false
        this.kiteActor.coordinateSpace = 1
        this.kiteActor.worldX = this.spineActor.worldX
        // -300 minus the bottom vertex's 60 gives -360, which puts the kite's bottom point at y
        // -300.
        this.kiteActor.worldY = -300f - kiteShape.vertices[2].values[1]
        this.kiteActor.worldZ = this.spineActor.worldZ
        this.kiteActor.rotation = 0f

        val ropeVertexes = mutableListOf<Vector2>()
        // Fifteen placeholder points, 50 above the actor and 20 apart, so the last sits 330 above;
        // createShapes replaces them.
        for (i in 0 until 15) {
            val x = this.spineActor.worldX
            val y = this.spineActor.worldY - 50f - i * 20f
            ropeVertexes.add(Vector2(x, y))
        }
        val ropeShape = Path()
        ropeShape.setColor(0xffffff)
        ropeShape.setLineWidth(1.0f)
        ropeShape.setSubdivision(4)
        ropeShape.setPoints(ropeVertexes.toTypedArray())
        this.ropeActor = LandscapeActor(this.landscapeView, ropeShape)
        this.container.addChild(ropeActor)
        this.extraActors.add(this.ropeActor)
        this.ropeActor.isZOrderUpdateEnabled = true
        this.ropeActor.isVisible = false
        this.ropeActor.coordinateSpace = 1
        // Position stays at the origin because the path points are already world coordinates.
        this.ropeActor.worldX = 0f
        this.ropeActor.worldY = 0f
        this.ropeActor.worldZ = this.spineActor.worldZ

        val freeRopeVertexes1 = mutableListOf<Vector2>()
        // Eight points hang below the bottom vertex, 36 apart (252 long); the second tail uses 24
        // apart (168 long).
        for (i in 0 until 8) {
            val x = this.kiteActor.worldX + kiteShape.vertices[2].values[0]
            val y = this.kiteActor.worldY + kiteShape.vertices[2].values[1] + i * 36f
            freeRopeVertexes1.add(Vector2(x, y))
        }
        val freeRopeShape1 = Path(true)
        freeRopeShape1.setColor(0xffffff)
        freeRopeShape1.setLineWidth(4.0f)
        freeRopeShape1.setSubdivision(4)
        freeRopeShape1.setPoints(
            freeRopeVertexes1.toTypedArray()
        )
        this.freeRopeActor1 = LandscapeActor(this.landscapeView, freeRopeShape1)
        this.container.addChild(this.freeRopeActor1)
        this.extraActors.add(this.freeRopeActor1)
        this.freeRopeActor1.isZOrderUpdateEnabled = true
        this.freeRopeActor1.isVisible = false
        this.freeRopeActor1.coordinateSpace = 1
        this.freeRopeActor1.worldX = 0f
        this.freeRopeActor1.worldY = 0f
        this.freeRopeActor1.worldZ = this.spineActor.worldZ

        val freeRopeVertexes2 = mutableListOf<Vector2>()
        for (i in 0 until 8) {
            val x = this.kiteActor.worldX + kiteShape.vertices[2].values[0]
            val y = this.kiteActor.worldY + kiteShape.vertices[2].values[1] + i * 24f
            freeRopeVertexes2.add(Vector2(x, y))
        }
        val freeRopeShape2 = Path(true)
        freeRopeShape2.setColor(0xffffff)
        freeRopeShape2.setLineWidth(4.0f)
        freeRopeShape2.setSubdivision(4)
        freeRopeShape2.setPoints(
            freeRopeVertexes2.toTypedArray()
        )
        this.freeRopeActor2 = LandscapeActor(this.landscapeView, freeRopeShape2)
        this.container.addChild(this.freeRopeActor2)
        this.extraActors.add(this.freeRopeActor2)
        this.freeRopeActor2.isZOrderUpdateEnabled = true
        this.freeRopeActor2.isVisible = false
        this.freeRopeActor2.coordinateSpace = 1
        this.freeRopeActor2.worldX = 0f
        this.freeRopeActor2.worldY = 0f
        this.freeRopeActor2.worldZ = this.spineActor.worldZ

        // Textures are assigned only when the load finishes, so until then the kite and tails have
        // no texture.
        val task =
            LoadTask(
                this.landscapeView.renderer,
                this.landscape.path + "/kite",
                4
            )
        task.onFinishSignal.add {
            val atlas = task.atlas
            kiteShape.setTexture(atlas.getTexture("rhomb_classic"))
            freeRopeShape1.setTexture(atlas.getTexture("rope1"))
            freeRopeShape2.setTexture(atlas.getTexture("rope2"))
        }
        task.start()
    }

    /**
     * Undoes what onPrepare and createShapes built, so onPrepare must run again before this scene
     * is used.
     */
    override fun reset() {
        super.reset()
        // Shapes that state 2001 has not removed yet go with their bodies and joints.
        if (this.shapesCreated) this.removeShapes()
        this.joints.clear()
        // Disposed actors are dropped from extraActors; onPrepare creates new ones.
        for (actor in this.extraActors) {
            actor.dispose()
        }
        this.extraActors.clear()
        this.landscape.invalidate()
    }

    /**
     * With flag 1 the actor is moved to nav node 2, where values[1] is used as Z, and only 2002 is
     * queued before 2000. Otherwise 18, 2002 and 501 come first.
     */
    override fun onStart() {
        this.addCommand(1001, 0)
        this.addCommand(1002, 0)
        if (this.hasFlag(1)) {
            val navPoint = this.navGraph.getNode(2).position
            this.spineActor.setWorldX(navPoint.values[0])
            this.spineActor.setWorldZ(navPoint.values[1])
            queueAction(2002)
        } else {
            queueAction(18)
            queueAction(2002)
            queueAction(501)
        }
        this.addCommand(502, 0)
        queueAction(2000)
        super.onStart()
    }

    /**
     * States below 2000 go wholly to the superclass; only 2000, 2001 and 2002 are handled here.
     */
    override fun setState2(state: Int, subState: Int) {
        if (Debug.enabled && isLogEnabled) {
            p("===" + spineActor.name + ".setState(" + stateName(state) + ", " + subState + ")")
        }
        if (state < 2000) {
            super.setState2(state, subState)
            return
        }
        this.currentState = state
        this.subState = subState
        when (state) {
            // kite flying
            2000 -> {
                this.rampTime = 0f

                this.createShapes()
                // New joints start with factor 0, and onTick raises it from there.
                this.applyJointLengthFactor(0f)

                playAnimation(0, "stand", true)
            }
            // kite stopping flying
            2001 -> {
                this.rampTime = 0f
                playAnimation(0, "stand", true)
            }
            2002 -> {
                // Shows the kite, then hands control to the superclass's state 3.
                this.kiteActor.isVisible = true
                super.setState2(3, 0)
            }
            else -> {}
        }
    }

    override fun onReset() {
        // After 18 s of elapsed time the actions include 2001, which ramps the ropes down; before
        // that no 2001 is queued.
        if (this.elapsedTime > 18f) {
            queueAction(8)
            this.addCommand(14, 2)
            queueAction(2001)
            queueAction(18)
            queueAction(500)
            queueAction(5)
        } else {
            queueAction(9)
            this.addCommand(14, 9)
            this.addCommand(14, 3)
        }
    }

    override fun onTick(deltaMs: Long) {
        super.onTick(deltaMs)
        val dt = deltaMs / 1000f
        when (this.state2) {
            2000 -> {
                this.rampTime += dt
                // Joint length factor ramps linearly from 0 to 1 over 5 s. At 2.5 s it is 0.5, and
                // it stays at 1 once rampTime passes 5 s.
                this.applyJointLengthFactor(rampTime.coerceAtLeast(0f).coerceAtMost(5f) / 5f)
                val isEnded = rampTime >= 5f
                // The movement ends once rampTime reaches 5 s.
                moveTowardsUntil(dt) { isEnded }
            }
            2001 -> {
                this.rampTime += dt
                // Opposite ramp: 1 at entry, 0.5 at 2.5 s, 0 from 5 s on.
                this.applyJointLengthFactor(1.0f - this.rampTime.coerceAtLeast(0f).coerceAtMost(5f) / 5f)
                // Bodies last until the ramp reaches zero; only then does the easing below start.
                if (this.shapesCreated && this.rampTime >= 5f) {
                    this.removeShapes()
                }
                run {
                    var isEnded = false
                    if (!this.shapesCreated) {
                        // Ease the kite back into the hand
                        val objectCenter = this.spineActor.getBonePosition("center_obj")
                        val desiredRotation = -maxTiltAngle * DirectionUtils.sign(this.spineActor.direction)
                        // Exponential smoothing: with dt 0.016, lambda is exp(-0.064) ≈ 0.938, so
                        // about 6% of the gap closes per frame, and the gap shrinks by e^-4 ≈
                        // 0.018 per second whatever the frame rate.
                        val lambda = exp(-dt * 4.0f)
                        this.kiteActor.worldX = objectCenter.values[0] + (this.kiteActor.worldX - objectCenter.values[0]) * lambda
                        this.kiteActor.worldY = objectCenter.values[1] + (this.kiteActor.worldY - objectCenter.values[1]) * lambda
                        this.kiteActor.rotation = Easing.lerp(
                            desiredRotation,
                            this.kiteActor.rotation,
                            lambda
                        )
                        val tolerance = 1.0f
                        // Ends when x and y are each within 1 unit of the bone and rotation is
                        // within 1 of 0.
                        isEnded = abs(this.kiteActor.worldX - objectCenter.values[0]) < tolerance &&
                            abs(this.kiteActor.worldY - objectCenter.values[1]) < tolerance &&
                            abs(this.kiteActor.rotation - 0.0f) < tolerance
                    }
                    moveTowardsUntil(dt) { isEnded }
                }
            }
            else -> {}
        }
        // While bodies exist, physics moves the kite and ropes, and this block steers them every
        // tick.
        if (this.shapesCreated) {
            val realWorldContext = this.landscape.context
            val scaleK: Float = realWorldContext.scale
            val pm = Physics.engine
            val world = pm.world
            // Wind takes the weather's wind speed and a value of 50 scaled by the landscape
            // context scale.
            world.setWind(
                this.landscapeView.weather.windSpeed,
                50.0f * scaleK,
                0.0f
            )
            val objectL: Vector2 = this.spineActor.getBonePosition("object_l")
            // Pins the rope's first body to the hand bone every tick, so the rope follows the
            // hand.
            world.setBodyPosition(
                this.ropeActor.physicsBody[0],
                objectL.values[0],
                objectL.values[1]
            )
            // Torque that turns the kite towards upright
            var angle = (this.kiteActor.rotation + PI.toFloat()) % (2 * PI.toFloat())
            angle += if (angle < 0.0f) 2 * PI.toFloat() else 0.0f
            var uprightError = angle - PI.toFloat()
            uprightError = sign(uprightError) * (PI.toFloat() / 2.0f - abs(uprightError))
            this.kiteActor.applyTorque(90.0f * uprightError)
        } else if (this.state2 != 2001) {
            val objectCenter: Vector2 = this.spineActor.getBonePosition("center_obj")
            this.kiteActor.worldX = objectCenter.values[0]
            this.kiteActor.worldY = objectCenter.values[1]
            this.kiteActor.worldZ = this.spineActor.worldZ
            this.kiteActor.rotation = -maxTiltAngle * DirectionUtils.sign(this.spineActor.direction)
        }
        // Copies the spine actor's color transform onto each extra actor so the kite and ropes are
        // tinted like the character.
        for (actor in this.extraActors) {
            val colorTransform = this.spineActor.content.requestColorTransform()
            ColorUtils.copy(colorTransform, actor.content.requestColorTransform())
        }
    }

    /**
     * Always picks start type 0.
     */
    override fun randomStartType(): Int = 0

    companion object {
        /**
         * 40 degrees in radians, about 0.698.
         */
        private val maxTiltAngle = (40.0 * PI / 180.0).toFloat()
    }
}
