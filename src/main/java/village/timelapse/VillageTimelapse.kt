/*
 * Plays a scripted time-lapse of the village landscape for the season held in the season field.
 * startScene pins the clock and moment presets and loads the landscape, and its callback runs
 * startSeason, which sets the camera and loads canned current and forecast weather. Each frame,
 * onUpdate passes the renderer's tick delta to updateTimelapse, a state machine that advances
 * scene time at a speed chosen from elapsed hours until the season's end hour. When the machine
 * falls through its states, it completes the scene, releases the render stage and stops the main
 * thread's looper.
 */
package village.timelapse

import app.character.LifePart
import debug.DebugFlags
import geom.Vector2
import kotlinx.serialization.json.JsonObject
import locations.SceneLocation
import moments.MomentModel
import presets.MomentPreset
import rs.core.log
import rs.core.thread.Threads
import settings.TimeScale
import time.Clock
import time.TimeEvent
import util.Debug
import math.Interpolation
import util.RandomSeedSource
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.debug.DebugWeatherUtil
import yo.lib.mp.model.landscape.LandscapeTransform

class VillageTimelapse(host: TimelapseHost) : TimelapseScene(host) {
    /**
     * Every season-dependent choice keys off this string: the landscape season id, the winter
     * flags, the weather JSON ids, the camera scale, the start hour and the end hour.
     */
    private val season = "autumn"
    private var stateStartMs = 0L
    /**
     * State 0 sets the season id and jumps to 2, which advances time. State 1 waits before 2, 3
     * waits 2000 ms × TimeScale, and 6 waits Debug.delayFactor × 1500 ms. States 3 and 6 after
     * their waits, 7, and any other value end the scene.
     */
    private var state = 0
    private var paused = false
    /**
     * Scene time taken right after moment.reset(). elapsedHours and hourToMs measure from it, so
     * every hour constant below counts hours since that reset.
     */
    private var startTimeMs = 0L
    private val timelapseSteps: Array<MomentPreset.Step>
    /**
     * End hours in elapsed time are 13 for summer, 13 + 6.5 = 19.5 for autumn and 36 for winter.
     * They also bound the speed segments.
     */
    private val summerHour = 13f
    private val autumnHour = summerHour + 6.5f
    private val winterHour = 36f

    /**
     * Builds two fixed preset steps, with durations 200 and 2000, which startScene installs on the
     * landscape context.
     */
    init {
        val step = MomentPreset.Step()
        val params = step.getParams()
        params.setCount(6)
        params.setX(0.061648816f)
        params.offset = 0.55007803f
        params.setSeed(105L)
        params.setScale(1.1096909f)
        params.setIntensity(0.4003875f)
        step.setDuration(200L)

        val step2 = MomentPreset.Step()
        val params2 = step2.getParams()
        params2.setScale(1.6780603f)
        params2.setCount(4)
        params2.setX(0f)
        params2.setY(-0.03517902f)
        params2.offset = -0.35f
        params2.setSeed(266L)
        params2.setIntensity(0.8704902f)
        step2.setDuration(2000L)
        timelapseSteps = arrayOf(step, step2)
        setLooping(false)
    }

    /**
     * Resets the state timer and sets the clock to a fixed local start moment by subtracting the
     * zone offset; for example, an offset of 3 h removes 10 800 000 ms. The hour is read before
     * the clock changes, and startSeason later uses it as the forecast start.
     */
    override fun startScene(callback: () -> Unit) {
        val model = getModel()
        val locationModel = model.getLocationModel()
        val location = locationModel.getLocation()
        stateStartMs = RandomSeedSource.currentTimeMs()
        paused = false
        val momentModel = locationModel.getMomentModel()
        val moment = momentModel.moment
        val hour = moment.getHour()
        val startDate = Clock.dateMs(2017, 4, 10, 6, 40, 0)
        val timeZone = location.getTimeZone()
        val zoneOffset = timeZone.getOffsetHours() * 3600000L
        val zonedMs = (startDate - zoneOffset).toLong()
        Clock.setTime(zonedMs)
        momentModel.timeSpeed.setValue(1.0)
        val landscapeContext = getScreen().getContext()
        val momentPreset = landscapeContext.momentPreset
        momentPreset.setSteps(timelapseSteps)
        DebugFlags.winterMode = season == "winter"
        LifePart.setWinter(season == "winter")

        val seasonId = when (season) {
            "autumn" -> "autumn"
            "winter" -> "winter"
            else -> "summer"
        }
        loadLandscape("com.yowindow.village2", seasonId, null) {
            startSeason(momentModel = momentModel, location = location, hour = hour, callback = callback)
        }
    }

    /**
     * Camera scale is 1.4 for summer and 1.8 otherwise. startTimeMs is taken right after the
     * reset. Autumn then moves the hour to 13 and winter to 19.5, the previous season's end,
     * before the commit.
     */
    private fun startSeason(momentModel: MomentModel, location: SceneLocation, hour: Float, callback: () -> Unit) {
        val landscape = getScreen()
        val transform = createTransform(if (season == "summer") summerScale else defaultScale)
        landscape.getLandscapeView().setTransform(transform)
        landscape.getLandscapeView().content.getRoot().overlay.getController().setEnabled(false)
        momentModel.moment.reset()
        startTimeMs = momentModel.moment.getTime()
        if (season != "summer") {
            val startHour = if (season == "autumn") {
                summerHour
            } else if (season == "winter") {
                autumnHour
            } else {
                autumnHour
            }
            momentModel.moment.setHour(startHour)
        }
        momentModel.commit()
        // Current weather is shifted to start at the clock's now, and the forecast is shifted by
        // the hour captured in startScene. The debug state is enabled and listeners are notified
        // before state returns to 0 and the callback runs.
        val currDomStartTime = Clock.now()
        val idString = if (season == "winter") "currentVillagePromoWinter" else "currentVillagePromo"
        val currDom: JsonObject = host.loadJson(idString)
        val currDomJson = DebugWeatherUtil.adjustCurrentDomStartTime(currDom, currDomStartTime)
        location.weather.current.readJson(currDomJson)
        val forDomStartTime = hour
        val forDomId = if (season == "winter") "forecastVillagePromoWinter" else "forecastVillagePromo"
        val fprDom = host.loadJson(forDomId)
        val fprDomJson = DebugWeatherUtil.adjustForecastDomStartTime(fprDom, forDomStartTime)
        location.weather.forecast.readForecastJson(fprDomJson)
        location.getDebugState().enabled = true
        location.notifyChanged()
        state = 0
        callback()
    }

    /**
     * Pan x = (width / 2 − 460 × pixelScale) × scale and y = (height − 750 × pixelScale) × scale.
     * For example, width 1000, height 1000, pixelScale 1 and scale 1.8 give (72, 450).
     */
    private fun createTransform(scale: Float): LandscapeTransform {
        val result = LandscapeTransform()
        val landscape = getScreen()
        val pixelScale = landscape.getLandscapeView().getPixelScale()
        result.scale = scale
        var centerX = landscape.getWidth() / 2f
        centerX -= 460f * pixelScale
        centerX *= scale
        var y = landscape.getHeight()
        y -= pixelScale * 750f
        y *= scale
        result.setPan(Vector2(centerX, y))
        return result
    }

    /**
     * For example, 5 400 000 ms after startTimeMs gives 1.5 hours. hourToMs is the inverse, so
     * hourToMs(19.5) adds 70 200 000 ms.
     */
    private fun elapsedHours(timeMs: Long): Float {
        return ((timeMs - startTimeMs) / 3600000f)
    }

    private fun hourToMs(hour: Float): Long {
        return startTimeMs + (hour * 3600000L).toLong()
    }

    private fun updateTimelapse(dt: Float) {
        val model = host.getAppModel()
        val nowMs = RandomSeedSource.currentTimeMs()
        val stateTimeMs = nowMs - stateStartMs
        val locationModel = model.getLocationModel()
        val momentModel = locationModel.getMomentModel()
        val moment = momentModel.moment
        log("state=$state, stepMs=$stateTimeMs")
        if (state == 0) {
            getScreen().setSeasonId(season)
            state = 2
            return
        }
        val seasonEnd = state == 6 && stateTimeMs < Debug.delayFactor * 1500.0
        if (seasonEnd) {
            return
        }

        // Waits 1000 ms × TimeScale, animates the camera to scale 1.8 for summer, then enters
        // state 2 and restarts the state timer.
        if (state == 1) {
            if (stateTimeMs < 1000 * TimeScale.value) {
                return
            }
            if (season == "summer") {
                applyTransform()
            }
            state = 2
            stateStartMs = System.currentTimeMillis()
            return
        }

        if (state == 2) {
            val timeMs = moment.getLocalTime()
            var hour = elapsedHours(timeMs)
            // Peak speed is 13 × 60 = 780. edgeSpeed only feeds the segments below hour 13, where
            // it is 300.
            val peakSpeed = summerHour * 60f
            val edgeSpeed = if (hour < 21f) 300f else 60f
            val speed = when {
                hour < 11f -> {
                    Interpolation.map(hour, 6.5f, 10f, edgeSpeed, peakSpeed)
                }

                hour < summerHour -> {
                    Interpolation.map(hour, 11f, summerHour, peakSpeed, edgeSpeed)
                }

                hour < autumnHour -> {
                    Interpolation.map(hour, summerHour, autumnHour, 900f, 60f)
                }

                hour < 21f -> {
                    Interpolation.map(hour, autumnHour, 21f, 120f, 300f)
                }

                hour < 22f -> {
                    Interpolation.map(hour, 21f, 22f, 900f, 600f)
                }

                hour < 23f -> {
                    Interpolation.map(hour, 22f, 23f, 600f, 2400f)
                }

                else -> {
                    Interpolation.map(hour, 23f, winterHour, 2400f, 300f)
                }
            }

            // speed is in scene minutes per real second
            val nextTimeStamp = timeMs + (speed * 60000L * dt / 1000f / TimeScale.value).toLong()
            // The step above is speed × 60000 × dt / 1000 / TimeScale ms. For example, speed 600,
            // dt 16 and TimeScale 1 advance 576 000 ms, which is 9.6 scene minutes.
            hour = elapsedHours(nextTimeStamp)
            log("realHour=$hour")
            moment.setLocalTime(nextTimeStamp)
            // Reaching the season's end hour sets state 7, which ends the scene on the next frame.
            // Autumn and winter also clamp time to exactly that hour.
            if (season == "summer") {
                if (hour >= summerHour) {
                    state = 7
                }
            } else if (season == "autumn") {
                if (hour >= autumnHour) {
                    state = 7
                    moment.setLocalTime(hourToMs(autumnHour))
                }
            } else if (season == "winter") {
                if (hour >= winterHour) {
                    state = 7
                    moment.setLocalTime(hourToMs(winterHour))
                }
            }
            moment.flush()
            momentModel.update()
            momentModel.commit()
            log("realHour=$hour")
            // Past hour 36, state 3 replaces 7 and the state timer restarts, so the last frame is
            // held for 2000 ms × TimeScale before the end.
            if (hour >= winterHour) {
                state = 3
                stateStartMs = System.currentTimeMillis()
            }
            return
        }

        if (state == 3) {
            if (stateTimeMs < 2000 * TimeScale.value) {
                return
            }
        }
        complete()
        model.getRenderModel().getStage().release()
        Threads.instance.getMainThread().getLooper().stop()
    }

    private fun applyTransform() {
        val landscapeView = getScreen().getLandscapeView()
        val transform = createTransform(defaultScale)
        landscapeView.animateTransform(transform, 0.00020000001f)
    }

    override fun onStop() {

    }

    override fun onUpdate(e: TimeEvent) {
        super.onUpdate(e)
        val model = host.getAppModel()
        val dt = model.getRenderModel().getStage().getRenderer().getFrameInfo().timer.tick.deltaMs
        updateTimelapse(dt)
    }

    /**
     * Renames the location to the translated "village_summer" text, then invalidates and saves the
     * location manager.
     */
    override fun onFinish() {
        val locationModel = getModel().getLocationModel()
        val location = locationModel.getLocation()
        location.getInfo().setName(host.texts.translate("village_summer"))

        val model = YoModel
        val element = model.locationManager
        element.invalidate()
        element.save()
    }

    companion object {
        private val summerScale = 1.4f
        private val defaultScale = 1.8f
    }
}
