/*
 * Holds one energy value and reads it through many aliases and thresholds. The constructor keeps
 * the value as given; only adjust clamps it to 0..1. kind() chooses by season first: winter always
 * gives WINTER_HAT, a dry summer gives NAKED, and anything else gives HEADBAND.
 */
package app.mood

/**
 * How grandpa or grandma feels for a scene, made by their controller from the season, the hour and
 * the weather: a value from 0 (tired) to 1 (full of energy), and the rain.
 */
class Mood(private var value: Float, val isRaining: Boolean, private val season: String) {
    /** The outfit that fits the mood for exercise. */
    enum class Kind {
        NAKED,
        HEADBAND,
        WINTER_HAT
    }

    fun getValue(): Float = value

    fun energy(): Float = value

    fun intensity(): Float = value

    val intensity: Float @JvmName("intensityValue") get() = value

    val pace: Float get() = value

    fun kind(): Kind = when {
        season == "winter" -> Kind.WINTER_HAT
        season == "summer" && !isRaining -> Kind.NAKED
        else -> Kind.HEADBAND
    }

    /**
     * The ordinal follows Kind's order: 0 NAKED, 1 HEADBAND, 2 WINTER_HAT.
     */
    fun getKind(): Int = kind().ordinal

    /**
     * Both bounds are included: 0.3 and 0.7 are calm, yet 0.7 is not active and 0.3 is not low.
     */
    val isCalm: Boolean get() = value in 0.3f..0.7f

    fun isLow(): Boolean = value < 0.3f

    fun isGood(): Boolean = value > 0.5f && !isRaining

    fun isActive(): Boolean = value > 0.7f

    val isActive: Boolean @JvmName("isActiveValue") get() = isActive()

    fun isCheerful(): Boolean = isGood()

    fun isPositive(): Boolean = isGood()

    fun isSpecial(): Boolean = isActive() && !isRaining

    /** Rainy weather: it rains now. */
    val isRainy: Boolean get() = isRaining

    /** A stormy temper: restless, with the energy of an active mood (not the weather). */
    val isStormy: Boolean get() = isActive()

    /** Lifts (or lowers) the mood, within 0 to 1. */
    fun adjust(delta: Float) {
        // Example: 0.9 raised by 0.3 gives 1, and 0.2 lowered by 0.5 gives 0.
        value = (value + delta).coerceIn(0f, 1f)
    }

    override fun toString(): String = "Mood(value=$value, isRaining=$isRaining, season=$season)"
}
