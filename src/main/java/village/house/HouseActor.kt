/*
 * Builds the village house building, whose drawn body is a symbol chosen by the landscape's
 * culture. The preload task loads the house assets. On success, onPreloadFinish stores them,
 * builds the first body through reflectCulture and subscribes to culture changes; doDispose
 * unsubscribes only when preloaded. Each later culture change swaps the old body for a new
 * instance inside the same parent and reattaches it. Walls, the anchored part and colour updates
 * act on the building parts and on named children of the body.
 */
package village.house

import app.character.CultureChangeEvent
import app.character.CultureChangeEvent.Culture
import app.character.VillageLandscape
import building.Building
import names.NameHash
import parts.AnchoredPart
import rs.core.log
import rs.core.task.Task
import rs.lib.mp.pixi.AssetStore
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Container as DisplayObjectContainer
import rs.lib.mp.pixi.LoadTask

class HouseActor(distance: Float): Building("house", distance) {

	lateinit var assets: AssetStore

	private val landscape get() = requireLandscape() as VillageLandscape

	lateinit var houseMc: DisplayObjectContainer
	lateinit var door: HouseDoor

	private fun onCultureChanged(event: CultureChangeEvent) {
		reflectCulture()
	}

	private fun reflectCulture() {
		val culture = landscape.getCultureState().getCulture()
		log("reflectCulture(), " + culture)
		val symbol = when(culture) {
			// RUSSIA and CIS share one symbol; the when is used as a value over the enum, so it
			// must cover every Culture, and a new value needs a branch here.
			Culture.RUSSIA, Culture.CIS -> "VillageHouse"
			Culture.WEST -> "WesternHouse"
		}
		val houseMc = assets.createInstance(symbol) as DisplayObjectContainer
		this.houseMc = houseMc
		val old = content
		content = houseMc
		// On the first call old is null, so only content is set, and createDob adds it later.
		if (old != null) {
			old.parent?.let {
				container ->
				detachContent()
				container.removeChild(old)
				container.addChild(houseMc)
				attachContent(houseMc)
			}
		}
	}

	override fun createPreloadTask(): Task {
		return LoadTask(getRenderer(), requireLandscape().getDirectory() + "/house", 4)
	}

	override fun doDispose() {
		super.doDispose()
		if (isPreloaded()) {
			landscape.getCultureState().getOnChange().remove(::onCultureChanged)
		}
	}

	override fun createChildren() {
		super.createChildren()
		val anchoredPart = AnchoredPart(getSceneView())
		anchoredPart.y = 51f
		anchoredPart.z = 0f
		addPart(anchoredPart)
	}

	override fun onBodyReady() {
		super.onBodyReady()
		val doorHash = NameHash.of("door")
		// Only the first child named door is removed from the body.
		getBody().children.firstOrNull { it.nameHash == doorHash }?.let {
			getBody().removeChild(it)
		}
	}

	override fun buildWalls() {
		getWalls().addWall("w1")
		val wall = getWalls().addWall("w2")
		// Only w2 carries the door; w4 is added as a plain wall.
		door = HouseDoor(wall)
		wall.setDoor(door)
		getWalls().addWall("w3")
		getWalls().addPlainWall("w4")
	}

	override fun updateColors(colorRoof: FloatArray, colorChimney: FloatArray, hasChristmasRing: Boolean) {
		val roofHash = NameHash.of("roof_top")
		var c = getBody().children.firstOrNull{ v -> v.nameHash == roofHash }
		c?.let {
			c!!.colorTransform = colorRoof
		}
		val snowHash = NameHash.of("snow_top")
		c = getBody().children.firstOrNull{ v -> v.nameHash == snowHash }
		c?.let {
			// Snow shows only when the season id is winter, and its colour is lit only while it is
			// visible.
			c!!.isVisible = getSeason() == "winter"
			if (c!!.isVisible) {
				val colorTransform = c!!.requestColorTransform()
				getLightHelper().applyLight(colorTransform, getSceneView(), "snow")
				c!!.applyColorTransform()
			}
		}
	}

	override fun onPreloadFinish(preloadTask: Task) {
		// After a failed preload assets stays uninitialized and no culture listener is added.
		if (!preloadTask.isSuccess) return
		assets = (preloadTask as LoadTask).assetStore
		reflectCulture()
		landscape.getCultureState().getOnChange().add(::onCultureChanged)
	}

	override fun createDob(): DisplayObject = DisplayObjectContainer().apply {
		// Throws if content is null, so this must run after a successful preload has called
		// reflectCulture.
		addChild(content ?: error("Required value was null."))
	}
}
