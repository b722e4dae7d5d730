/*
 * Holds one open flag that callers set and read; nothing here changes it.
 */
package village.house

/**
 * The state of the house door: open from the moment it starts opening until it has closed.
 */
open class DoorController {
    private var open = false

    fun isOpen(): Boolean = open

    fun setOpen(value: Boolean) {
        open = value
    }
}
