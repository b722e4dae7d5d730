/*
 * Wraps one of three fixed cultures as the event's only data.
 */
package app.character

/**
 * The landscape's culture has changed: the house is built in the style of the new one.
 */
class CultureChangeEvent(val culture: Culture) {
    enum class Culture { RUSSIA, CIS, WEST }
}
