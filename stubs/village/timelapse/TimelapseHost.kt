// Stand-in for the landscape host's timelapse runner (not part of this project). It gives a scene
// the app model (the location in its time zone, the moment, the frame's renderer), the screen
// with its landscape view and moment preset, the host's weather data and texts; it starts the
// scene and then runs simulated frames of 1/60 s, updating the scene and the landscape, until the
// main looper is stopped.
package village.timelapse

import app.character.VillageLandscape
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import landscape.LandscapeView
import landscape.Season
import locations.SceneLocation
import moments.MomentModel
import presets.MomentPreset
import rs.core.p
import rs.lib.mp.spine.SpineObject
import runtime.Platform
import time.TimeEvent
import yo.lib.mp.model.YoModel

class TimelapseHost @JvmOverloads constructor(zoneOffsetHours: Int = 3) {
    private val view = LandscapeView()
    private val location = SceneLocation("Village", SceneLocation.TimeZone(zoneOffsetHours))
    private val appModel = AppModel(LocationModel(location, MomentModel(view.context.model, zoneOffsetHours)))
    val screen = Screen(view)
    /** The example has no translations: a text is its key. */
    val texts = Texts()
    private val landscape = VillageLandscape()

    init {
        YoModel.locationManager.locations.apply {
            clear()
            add(location)
        }
    }

    fun getAppModel() = appModel

    /** The host's weather data of that id, shipped for the example. */
    fun loadJson(id: String): JsonObject =
        Json.parseToJsonElement(javaClass.getResource("/timelapse/$id.json")!!.readText()).jsonObject

    /** The example has one landscape, the village. */
    fun loadLandscape(id: String, seasonId: String, info: Any?, callback: () -> Unit) {
        view.context.model.season = Season(seasonId)
        landscape.attach(view)
        p("host: landscape $id loaded, season $seasonId")
        callback()
    }

    fun play(scene: TimelapseScene) {
        Platform.reset()
        SpineObject.clearAll()
        val looper = Platform.mainThread().getLooper()
        looper.start()
        scene.startScene { p("host: timelapse started") }
        var frame = 0
        while (looper.isRunning) {
            frame++
            val dt = frame * 1000L / 60 - (frame - 1) * 1000L / 60
            Platform.advance(dt)
            view.context.ticker.tick(dt)
            SpineObject.updateAll(dt / 1000f)
            appModel.getRenderModel().getStage().getRenderer().getFrameInfo().timer.tick.deltaMs = dt.toFloat()
            scene.onUpdate(TimeEvent(dt.toFloat()))
        }
        scene.onStop()
        landscape.dispose()
        p("host: timelapse done")
    }

    class Texts {
        fun translate(key: String) = key
    }

    class Screen(private val view: LandscapeView) {
        private val context = ScreenContext()

        fun getContext() = context

        fun getLandscapeView() = view

        fun getWidth() = view.stage.width

        fun getHeight() = view.stage.height

        fun setSeasonId(seasonId: String) {
            view.context.model.season = Season(seasonId)
            p("screen: season $seasonId")
        }
    }

    class ScreenContext {
        val momentPreset = MomentPreset()
    }

    class AppModel(private val locationModel: LocationModel) {
        private val renderModel = RenderModel()

        fun getLocationModel() = locationModel

        fun getRenderModel() = renderModel
    }

    class LocationModel(private val location: SceneLocation, private val momentModel: MomentModel) {
        fun getLocation() = location

        fun getMomentModel() = momentModel
    }

    class RenderModel {
        private val stage = RenderStage()

        fun getStage() = stage
    }

    /** The stage that the frames are drawn on; a scene releases it when it ends. */
    class RenderStage {
        private val renderer = FrameRenderer()

        fun getRenderer() = renderer

        fun release() = p("stage: released")
    }

    class FrameRenderer {
        private val frameInfo = FrameInfo()

        fun getFrameInfo() = frameInfo
    }

    class FrameInfo {
        val timer = FrameTimer()
    }

    class FrameTimer {
        val tick = Tick()
    }

    class Tick {
        /** The length of the last frame. */
        var deltaMs = 0f
    }
}

/** A scene that the timelapse host plays: it starts, is updated each frame, and completes. */
abstract class TimelapseScene(protected val host: TimelapseHost) {
    /** Whether the scene starts again when it completes. */
    private var looping = true

    fun setLooping(looping: Boolean) {
        this.looping = looping
    }

    fun getModel() = host.getAppModel()

    fun getScreen() = host.screen

    fun loadLandscape(id: String, seasonId: String, info: Any?, callback: () -> Unit) = host.loadLandscape(id, seasonId, info, callback)

    abstract fun startScene(callback: () -> Unit)

    open fun onUpdate(e: TimeEvent) {}

    open fun onStop() {}

    open fun onFinish() {}

    fun complete() {
        p("timelapse: complete")
        onFinish()
        if (looping) startScene {}
    }
}
