// Stand-in for the renderer's moment preset (not part of this project): the steps of clouds that
// a scene plays, each with its parameters and duration. Nothing is drawn, so it keeps them.
package presets

class MomentPreset {
    private var steps: Array<Step> = emptyArray()

    fun setSteps(steps: Array<Step>) {
        this.steps = steps
        rs.core.p("preset: ${steps.size} steps, ${steps.sumOf { it.duration }} ms")
    }

    class Step {
        private val params = Params()
        var duration = 0L
            private set

        fun getParams() = params

        fun setDuration(duration: Long) {
            this.duration = duration
        }
    }

    class Params {
        private var count = 0
        private var x = 0f
        private var y = 0f
        var offset = 0f
        private var seed = 0L
        private var scale = 1f
        private var intensity = 0f

        fun setCount(count: Int) { this.count = count }

        fun setX(x: Float) { this.x = x }

        fun setY(y: Float) { this.y = y }

        fun setSeed(seed: Long) { this.seed = seed }

        fun setScale(scale: Float) { this.scale = scale }

        fun setIntensity(intensity: Float) { this.intensity = intensity }
    }
}
