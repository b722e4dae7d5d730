/*
 * Declares the start, update and dispose hooks that a walker calls on a controller driving it.
 */
package ai

/**
 * Drives a walker from outside its own commands, such as a pair of walkers that act together.
 * It is started when the walker is given it, updated on each of the walker's ticks and disposed
 * when the walker finishes.
 */
interface AiController {
    fun start()
    fun update()
    fun dispose()
}
