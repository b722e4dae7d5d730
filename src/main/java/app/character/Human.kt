/*
 * Tells ActorController which of the two villagers it drives.
 */
package app.character

/**
 * The village's people.
 */
enum class Human {
    GRANDPA,
    GRANDMA
}
