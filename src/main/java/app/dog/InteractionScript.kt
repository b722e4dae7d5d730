/*
 * Keeps the dog beside a human and, on each reset until getTimeSec reaches 30, broadcasts an
 * "interaction_request" with its location. A reply with result 1 starts a PetPairScript with the
 * replying walker; otherwise command 4 is set to a random 10000–19000 and the request is retried
 * later. Replies reach onFetchEvent through onEvent only after subscribeEvents has registered for
 * "interaction_response".
 */
package app.dog

import app.character.Human
import app.character.WalkerActor
import app.grandpa.GrandpaBench
import event.EventBus
import village.script.PetPairScript
import rs.core.log
import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

class InteractionScript(actor: SpineActor, val human: Human) : DogActor(actor) {
	private var interactionTarget: WalkerActor? = null
	private var interactionResult = 0

	init {
		setDisappearOnFinish(false)
	}

	private fun scheduleRequest() {
		setCommand(
			4,
			randomSource().nextInt(10, 20) * 1000
		)
	}

	private fun sendInteractionRequest(): Boolean {
		// Cleared before each dispatch so a reply from an earlier round cannot start a pair
		// script; the value is read right after dispatch returns, so only a reply delivered during
		// it counts.
		interactionResult = 0
		getEventBus().dispatch(
			EventBus.Event("interaction_request", this, getLocation())
		)
		if (interactionResult == 1) {
			val target = checkNotNull(interactionTarget)
			if (human == Human.GRANDPA) {
				addScript(PetPairScript(this, target, GrandpaBench.STATE_ACTION, 27))
			} else if (human == Human.GRANDMA) {
				addScript(PetPairScript(this, target, 2000, 13))
			}
		}
		// Also true when a subscript was already running; only GRANDPA and GRANDMA add one here.
		return getSubScript() != null
	}

	override fun onFetchEvent(event: EventBus.Event) {
		getLandscapeView().getContext().getThreadController().assertThread()
		super.onFetchEvent(event)
		if (event.getType() == "interaction_response") {
			interactionResult = event.getResult()
			interactionTarget = event.getSender() as? WalkerActor
		}
	}

	override fun subscribeEvents() {
		super.subscribeEvents()
		getEventBus().subscribe("interaction_response", this)
	}

	override fun unsubscribeEvents() {
		super.unsubscribeEvents()
		getEventBus().unsubscribe("interaction_response", this)
	}

	override fun onStart() {
		setDirection2(walker.direction)
	}

	override fun onReset() {
		log("timeSec=" + getTimeSec())
		if (getTimeSec() >= 30f) {
			finish()
			return
		}
		if (sendInteractionRequest()) {
			return
		}
		scheduleRequest()
	}

	override fun onResetState() {
		scheduleRequest()
	}

	override fun onEvent(e: Any?) {
		onFetchEvent(e as EventBus.Event)
	}
}
