/*
 * Builds a sky display from one model. The init block adds motion handler, model, stars, aurora,
 * drawer container, sun, cloud, moon and motion parts as children, with sun and clouds drawing
 * from the two load tasks' textures. Model deltas then copy position, size, scale and visibility
 * onto the sky, and motion events reach handleMotion only while the sky is on stage.
 */
package sky

import drawer.SkyDrawer
import drawer.SkyDrawerContainer
import geom.Vector2
import landscape.LandscapePart
import landscape.LandscapeView
import modelpart.SkyModelPart
import moon.MoonPart
import motion.SkyMotionPart
import night.AuroraPart
import night.StarsPart
import overlay.CloudPart
import overlay.SunPart
import rs.core.event.RsEvent
import rs.lib.mp.pixi.AtlasLoadTask
import rs.lib.mp.pixi.AtlasTexture
import rs.lib.mp.pixi.Container as DisplayObjectContainer
import rs.lib.mp.pixi.OvercastTexture
import rs.lib.mp.pixi.OvercastTextureLoadTask
import rs.lib.mp.pixi.RsMotionEvent
import skymodel.SkyModelDelta

class ClassicSky(
    private val landscapeView: LandscapeView,
    private val atlasLoadTask: AtlasLoadTask,
    private val overcastTextureLoadTask: OvercastTextureLoadTask
) : Sky(landscapeView.getRenderer()) {

    private lateinit var motionHandler: MotionHandler

    private var skyModelPart: SkyModelPart
    private var starsPart: StarsPart
    private var auroraPart: AuroraPart

    lateinit var skyDrawer: SkyDrawer

    lateinit var sunPart: SunPart
    private var cloudPart: CloudPart
    lateinit var moonPart: MoonPart

    private var skyMotionPart: SkyMotionPart

    /**
     * Children are added in this order; in a pixi-style container later children draw above
     * earlier ones, so for example clouds cover the sun.
     */
    init {
        name = "ClassicSky"

        motionHandler = MotionHandler(getModel())
        addChild(motionHandler)

        skyModelPart = SkyModelPart(this);
        addChild(skyModelPart);

        starsPart = StarsPart(this).apply {
            this@ClassicSky.addChild(this)
            isVisible = true
        }

        auroraPart = AuroraPart(this).apply {
            this@ClassicSky.addChild(this)
            isVisible = true
        }


        val skyDrawerContainer: DisplayObjectContainer = SkyDrawerContainer(this).apply {
            this@ClassicSky.addChild(this) // add to ClassicSky directly
        }
        skyDrawer = SkyDrawer(this).apply {
            skyDrawerContainer.addChild(this)
        }

        // The atlas task must already provide its texture here, since it is read during
        // construction; the same holds for the overcast texture below.
        sunPart = SunPart(this, getAtlasTexture()).apply {
            this@ClassicSky.addChild(this)
            isVisible = this@ClassicSky.getModel().isSunVisible()
        }

        cloudPart = CloudPart(this, getOvercastTexture()).apply {
            this@ClassicSky.addChild(this)
        }

        moonPart = MoonPart(this).apply {
            this@ClassicSky.addChild(this)
        }

        skyMotionPart = SkyMotionPart(this).apply {
            this@ClassicSky.addChild(this)
        }


        // Scale and visibility are set once here and then refreshed by onSkyModelDelta.
        scale = getModel().getScale()
        isVisible = landscapeView.isSkyVisible()
    }

    private fun handleMotion(e: RsMotionEvent) {
        // Every motion event is consumed, not only the ones that lead to a recalculation.
        e.consumed = true
        // Only a finished, uncancelled gesture makes the model part's controller recalculate.
        if (e.isUp() && !e.isCanceled()) {
            skyModelPart.getController().calculate()
        }
    }

    override fun onSkyModelDelta(e: RsEvent) {
        val delta = (e.data as SkyModelDelta)
        // A delta flagged all runs every branch, including sun visibility, which other deltas
        // leave alone.
        if (delta.isPositionChanged() || delta.all) {
            x = getModel().getX();
            y = getModel().getY()
        }
        if (delta.sizeChanged || delta.all) {
            // -1 means the size is not known yet
            if (getModel().getWidth() != -1f) {
                // One unit is added to each side, so an 800 by 600 model gives an 801 by 601 sky.
                setSize(
                    getModel().getWidth() + 1f,
                    getModel().getHeight() + 1f
                )
            }
            scale = getModel().getScale()
        }
        if (delta.all) {
            sunPart.isVisible = getModel().isSunVisible()
        }
        // Recomputed on every delta, whatever changed.
        isVisible = landscapeView.isSkyVisible()
    }

    fun getAtlasTexture(): AtlasTexture = atlasLoadTask.getTexture()

    fun getOvercastTexture(): OvercastTexture = overcastTextureLoadTask.getTexture()

    fun getSkyMotionPart(): SkyMotionPart = skyMotionPart

    override fun doStageAdded() {
        super.doStageAdded()
        // Registered on stage add and removed on stage remove, so the sky reacts to motion only
        // while attached.
        motionHandler.onMotion.add(::handleMotion)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()

        motionHandler.onMotion.remove(::handleMotion)
    }

    override fun applyVisibility(isVisible: Boolean) {
        // Hiding changes nothing; showing reapplies model size and scale, without the extra unit
        // onSkyModelDelta adds.
        if (!isVisible) return

        if (getModel().getWidth() != -1f) {
            setSize(getModel().getWidth(), getModel().getHeight())
            scale = getModel().getScale()
        }
    }

    override fun updateSkyLayout() {
        updateSkyLayoutInternal()
    }

    class SkyBoundsCache(sky: ClassicSky) : LandscapePart.BoundsCache(sky) {
        private val sky: ClassicSky = sky
        private val point: Vector2 = Vector2()

        /**
         * Reports the model's height as the sky value for the bounds.
         */
        override fun getSkyValue(): Float = sky.getModel().getHeight()
    }
}
